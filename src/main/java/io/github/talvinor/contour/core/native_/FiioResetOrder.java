/*
 * One comparator class serves many sort orders, chosen by the order byte given at construction.
 * Most orders sort by an integer slot, band index or register number. One ranks settings by kind,
 * one ranks map entries with the volume keys pinned, and any other value sorts map entries by key.
 * The caller must pick an order whose casts match the elements being sorted, or compare throws
 * ClassCastException.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.WalkPlay;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

/** Several sort orders in one comparator; {@link #order} selects which one applies. */
public final class FiioResetOrder implements Comparator {
	public final byte order;

	public FiioResetOrder(byte order) {
		this.order = order;
	}

	public final int compare(Object a, Object b) {
		switch (this.order) {
			case 0:
				// The comparison is on integers, so slots 2 and 10 sort ascending as 2, then 10.
				return Integer.valueOf(((FiioSlotBackup) a).slot).compareTo(((FiioSlotBackup) b).slot);
			case 1:
				return Integer.valueOf(((MoondropCodec.RawBand) a).index).compareTo(((MoondropCodec.RawBand) b).index);
			case 2:
				return Integer.valueOf(((MoondropGen1Codec.RawBand) a).getIndex())
					.compareTo(((MoondropGen1Codec.RawBand) b).getIndex());
			case 3:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 4:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 5:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 6:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 7:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 8:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 9:
				return Integer.valueOf(((FiioSlotBackup) a).slot).compareTo(((FiioSlotBackup) b).slot);
			case 10:
				return Integer.valueOf(((FiioRegisters) a).index).compareTo(((FiioRegisters) b).index);
			case 11:
				return Integer.valueOf(((KtMicroCodec.RegisterValue) a).register)
					.compareTo(((KtMicroCodec.RegisterValue) b).register);
			case 12:
				return Integer.valueOf(((KtMicroCodec.RegisterValue) a).register)
					.compareTo(((KtMicroCodec.RegisterValue) b).register);
			case 13:
				return Integer.valueOf(((KtMicroCodec.RegisterValue) a).register)
					.compareTo(((KtMicroCodec.RegisterValue) b).register);
			case 14:
				return Integer.valueOf(((KtMicroCodec.RegisterValue) a).register)
					.compareTo(((KtMicroCodec.RegisterValue) b).register);
			case 15: {
				// Toggles and choices sort after the other kinds.
				SettingKind kindA = ((DacSetting) a).kind;
				// Kinds other than TOGGLE and CHOICE get rank 0; a LEVEL setting compared with a
				// TOGGLE compares 0 with 1 and gives a negative result.
				Integer aOrder = kindA != SettingKind.TOGGLE && kindA != SettingKind.CHOICE ? 0 : 1;
				SettingKind kindB = ((DacSetting) b).kind;
				return aOrder.compareTo(kindB == SettingKind.TOGGLE || kindB == SettingKind.CHOICE ? 1 : 0);
			}
			case 16:
				return Integer.valueOf(((FiioSlotBackup) a).slot).compareTo(((FiioSlotBackup) b).slot);
			case 17: {
				// "volume-steps" first, "volume" last, all other keys in between.
				String keyA = (String) ((Map.Entry) a).getKey();
				// For the keys volume, bass and volume-steps the ranks are 2, 1 and 0, so sorting
				// gives volume-steps, bass, volume. Keys of equal rank compare as 0 and keep their
				// input order under a stable sort.
				Integer aOrder = keyA.equals("volume-steps") ? 0 : keyA.equals("volume") ? 2 : 1;
				String keyB = (String) ((Map.Entry) b).getKey();
				int bOrder = keyB.equals("volume-steps") ? 0 : keyB.equals("volume") ? 2 : 1;
				return aOrder.compareTo(bOrder);
			}
			case 18:
				return Integer.valueOf(((WalkPlay.Registers) a).index).compareTo(((WalkPlay.Registers) b).index);
			case 19:
				return Integer.valueOf(((WalkPlay.Registers) a).index).compareTo(((WalkPlay.Registers) b).index);
			case 20:
				return Integer.valueOf(((WalkPlay.Registers) a).index).compareTo(((WalkPlay.Registers) b).index);
			case 21:
				return Integer.valueOf(((WalkPlay.Registers) a).index).compareTo(((WalkPlay.Registers) b).index);
			default:
				// This is the fallback for negative order values and any above 21. It compares
				// entries with String keys using compareValues, which places a null key first.
				return ComparisonsKt.compareValues((String) ((Map.Entry) a).getKey(), (String) ((Map.Entry) b).getKey());
		}
	}
}
