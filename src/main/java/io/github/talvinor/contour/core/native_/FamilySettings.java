package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.PendingRecords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.uuid.UuidKt;

/** DAC-wide settings, one list per device family. */
public abstract class FamilySettings {
	public static final List<DacSetting> dawn;

	public static final List<DacSetting> ktSwitchOnly;

	public static final List<DacSetting> allegro;

	public static final List<DacSetting> jm12;
	public static final List<DacSetting> ad1;

	public static final List<DacSetting> dusk;

	static {
		// The dawn family has exactly these three settings, in this order.
		DacSetting[] settings = new DacSetting[3];
		IntProgression eqIndexRange = PendingRecords.DAWN_EQ_INDEX_RANGE;

		// Min and max come from the range's first and last values; its step is not used.
		settings[0] =
			new DacSetting(
				/* id */     "eq-index",
				/* label */  "EQ INDEX",
				/* kind */   SettingKind.LEVEL,
				/* evidence */ EvidenceRank.HW,
				/* options */ CollectionsKt.emptyList(),
				/* shortOptions */ CollectionsKt.emptyList(),
				/* min */ eqIndexRange.getFirst(),
				/* max */ eqIndexRange.getLast(),
				/* step */ 1,
				/* unit */ "",
				/* group */ 0,
				/* section */ null,
				/* readCommand */ null,
				/* read */ walkPlayGet(15),
				/* writeCommand */ null,
				/* writeVerified */ false,
				/* maxRule */ null,
				/* scale */ 1,
				/* valueText */ null,
				/* reconnectsAfterWrite */ false,
				/* inlineChoice */ false
			);

		settings[1] =
			new DacSetting(
				/* id */     "global-gain",
				/* label */  "GLOBAL GAIN",
				/* kind */   SettingKind.LEVEL,
				/* evidence */ EvidenceRank.HW,
				/* options */ CollectionsKt.emptyList(),
				/* shortOptions */ CollectionsKt.emptyList(),
				/* min */ MathKt.roundToInt(-180.0),
				/* max */ MathKt.roundToInt(0.0),
				/* step */ 1,
				/* unit */ "dB",
				/* group */ 0,
				/* section */ null,
				/* readCommand */ null,
				/* read */ walkPlayGet(3),
				/* writeCommand */ null,
				/* writeVerified */ false,
				/* maxRule */ null,
				/* scale */ 10,
				/* valueText */ null,
				/* reconnectsAfterWrite */ false,
				/* inlineChoice */ false
			);

		// Math.max(-128, -30) is -30, times 10 gives -300, so the range is -300 to 0.
		settings[2] =
			new DacSetting(
				/* id */     "pre-gain",
				/* label */  "PRE GAIN",
				/* kind */   SettingKind.LEVEL,
				/* evidence */ EvidenceRank.VB,
				/* options */ CollectionsKt.emptyList(),
				/* shortOptions */ CollectionsKt.emptyList(),
				/* min */ MathKt.roundToInt(Math.max(-128.0, -30.0) * 10.0),
				/* max */ MathKt.roundToInt(0.0),
				/* step */ 1,
				/* unit */ "dB",
				/* group */ 0,
				/* section */ null,
				/* readCommand */ null,
				/* read */ walkPlayGet(35),
				/* writeCommand */ 35,
				/* writeVerified */ false,
				/* maxRule */ null,
				/* scale */ 10,
				/* valueText */ null,
				/* reconnectsAfterWrite */ false,
				/* inlineChoice */ false
			);

		// The dawn list keeps the array order: EQ index, global gain, pre gain.
		dawn = CollectionsKt.listOf(settings);

		ktSwitchOnly = CollectionsKt.listOf(ktSwitch(false));

		// The gain range comes from the first model in each catalog list. An empty list makes
		// first() throw NoSuchElementException, which fails class initialization.
		allegro =
			CollectionsKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain(CollectionsKt.first(KtMicroCatalog.models))
			});

		jm12 =
			CollectionsKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain(CollectionsKt.first(KtMicroCatalog.jm12Models))
			});

		ad1 =
			CollectionsKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain(CollectionsKt.first(KtMicroCatalog.ad1Models))
			});

		// Preset labels in key order, upper-cased for display.
		Collection presetChoices = new TreeMap<>(MoondropGen1Catalog.dusk.presetLabels).values();
		List<String> uppercased =
			new ArrayList<>(
				presetChoices.size()
			);

		// Each value is cast to String, so a non-String label throws ClassCastException.
		// Locale.ROOT keeps the upper-casing independent of the device locale.
		for (Object item : presetChoices) {
			String label = (String) item;
			String capsLabel = label.toUpperCase(Locale.ROOT);
			uppercased.add(capsLabel);
		}

		dusk =
			CollectionsKt.listOf(
				new DacSetting(
					"preset",
					"PRESET",
					SettingKind.CHOICE,
					EvidenceRank.OS,
					/* options */ uppercased,
					/* shortOptions */ CollectionsKt.emptyList(),
					/* min */ 0,
					/* max */ 0,
					/* step */ 1,
					/* unit */ "",
					/* group */ 0,
					/* section */ null,
					/* readCommand */ null,
					/* read */ walkPlayGet(90),
					/* writeCommand */ 90,
					/* writeVerified */ true,
					/* maxRule */ null,
					/* scale */ 1,
					/* valueText */ null,
					/* reconnectsAfterWrite */ false,
					/* inlineChoice */ true
				)
			);
	}

	/**
	 * Every read built here uses the same lambda variant (5); only the verb differs.
	 */
	public static SettingRead.WalkPlayGet walkPlayGet(int verb) {
		return new SettingRead.WalkPlayGet(verb, new ValueMapper((byte) 5));
	}

	/** The EQ on/off toggle. **/
	public static DacSetting ktSwitch(boolean allowProductEvidence) {
		return new DacSetting(
			/* id */     "eq-switch",
			/* label */  "EQ",
			/* kind */   SettingKind.TOGGLE,
			/* evidence */ EvidenceRank.HW,
			/* options */ CollectionsKt.listOf("OFF", "ON"),
			/* shortOptions */ CollectionsKt.emptyList(),
			/* min */ 0,
			/* max */ 0,
			/* step */ 1,
			/* unit */ "",
			/* group */ 0,
			/* section */ null,
			/* readCommand */ null,
			/* read */ walkPlayGet(36),
			/* writeCommand */ 36,
			/* writeVerified */ allowProductEvidence,
			/* maxRule */ null,
			/* scale */ 1,
			/* valueText */ null,
			/* reconnectsAfterWrite */ false,
			/* inlineChoice */ false
		);
	}

	/**
	 * The model must have globalGainUserSteps set. The gain row then spans its first to last value
	 * with step 1 and reads with verb 59.
	 */
	public static DacSetting ktGlobalGain(KtMicroCatalog.Model model) {
		IntProgression steps = model.getData().getGlobalGainUserSteps();
		if (steps != null) {
			return new DacSetting(
				"global-gain",
				"GLOBAL GAIN",
				SettingKind.LEVEL,
				EvidenceRank.VB,
				/* options */ CollectionsKt.emptyList(),
				/* shortOptions */ CollectionsKt.emptyList(),
				/* min */ steps.getFirst(),
				/* max */ steps.getLast(),
				/* step */ 1,
				/* unit */ "dB",
				/* group */ 0,
				/* section */ null,
				/* readCommand */ null,
				/* read */ new SettingRead.WalkPlayGet(59, new ValueMapper((byte) 6)),
				/* writeCommand */ 59,
				/* writeVerified */ true,
				/* maxRule */ null,
				/* scale */ 1,
				/* valueText */ GlobalGainLabelKt::globalGainText,
				/* reconnectsAfterWrite */ false,
				/* inlineChoice */ false
			);
		}
		// This is the only path when the model has no gain steps.
		throw new IllegalArgumentException("Required value was null.");
	}
}
