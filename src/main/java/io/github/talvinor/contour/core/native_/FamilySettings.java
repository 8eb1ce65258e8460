package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.PendingRecords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.math.MathKt;
import kotlin.math.MathKt$$ExternalSyntheticBUOutline0;
import kotlin.ranges.IntProgression;
import kotlin.uuid.UuidKt;

/** DAC-wide settings, one list per device family. */
public abstract class FamilySettings {
	public static final List dawn;

	public static final List ktSwitchOnly;

	public static final List allegro;

	public static final List jm12;
	public static final List ad1;

	public static final List dusk;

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
				/* values */ null,
				null,
				/* min */ eqIndexRange.first,
				/* max */ eqIndexRange.last,
				0,
				null,
				mark(15),
				null,
				false,
				null,
				2087728
			);

		settings[1] =
			new DacSetting(
				/* id */     "global-gain",
				/* label */  "GLOBAL GAIN",
				/* kind */   SettingKind.LEVEL,
				/* evidence */ EvidenceRank.HW,
				/* values */ null,
				null,
				/* min */ MathKt.roundToInt(-180.0),
				/* max */ MathKt.roundToInt(0.0),
				0,
				null,
				mark(3),
				null,
				false,
				null,
				1906992
			);

		// Math.max(-128, -30) is -30, times 10 gives -300, so the range is -300 to 0.
		settings[2] =
			new DacSetting(
				/* id */     "pre-gain",
				/* label */  "PRE GAIN",
				/* kind */   SettingKind.LEVEL,
				/* evidence */ EvidenceRank.VB,
				/* values */ null,
				null,
				/* min */ MathKt.roundToInt(Math.max(-128.0, -30.0) * 10.0),
				/* max */ MathKt.roundToInt(0.0),
				0,
				null,
				mark(35),
				Integer.valueOf(35),
				false,
				null,
				1906992
			);

		// The dawn list keeps the array order: EQ index, global gain, pre gain.
		dawn = UuidKt.listOf(settings);

		ktSwitchOnly = UuidKt.listOf(ktSwitch(false));

		// The gain range comes from the first model in each catalog list. An empty list makes
		// first() throw NoSuchElementException, which fails class initialization.
		allegro =
			UuidKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain((KtMicroCatalog.Model) CollectionsKt.first(KtMicroCatalog.models))
			});

		jm12 =
			UuidKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain((KtMicroCatalog.Model) CollectionsKt.first(KtMicroCatalog.jm12Models))
			});

		ad1 =
			UuidKt.listOf(new DacSetting[] {
				ktSwitch(true),
				ktGlobalGain((KtMicroCatalog.Model) CollectionsKt.first(KtMicroCatalog.ad1Models))
			});

		// Preset labels in key order, upper-cased for display.
		Collection presetChoices = new TreeMap<>(MoondropGen1Catalog.dusk.presetLabels).values();
		List<String> uppercased =
			new ArrayList<>(
				CollectionsKt__IterablesKt.collectionSizeOrDefault(presetChoices, 10)
			);

		// Each value is cast to String, so a non-String label throws ClassCastException.
		// Locale.ROOT keeps the upper-casing independent of the device locale.
		for (Object item : presetChoices) {
			String label = (String) item;
			String capsLabel = label.toUpperCase(Locale.ROOT);
			uppercased.add(capsLabel);
		}

		dusk =
			UuidKt.listOf(
				new DacSetting(
					"preset",
					"PRESET",
					SettingKind.CHOICE,
					EvidenceRank.OS,
					uppercased,
					null,
					0,
					0,
					0,
					null,
					mark(90),
					Integer.valueOf(90),
					true,
					null,
					990176
				)
			);
	}

	/**
	 * Every read built here uses the same lambda variant (5); only the verb differs.
	 */
	public static SettingRead.WalkPlayGet mark(int verb) {
		return new SettingRead.WalkPlayGet(verb, new VolumeTrim$$ExternalSyntheticLambda0((byte) 5));
	}

	/** The EQ on/off toggle. **/
	public static DacSetting ktSwitch(boolean allowProductEvidence) {
		List options = UuidKt.listOf(new String[] { "OFF", "ON" });

		return new DacSetting(
			/* id */     "eq-switch",
			/* label */  "EQ",
			/* kind */   SettingKind.TOGGLE,
			/* evidence */ EvidenceRank.HW,
			/* values */ options,
			null,
			/* min */ 0,
			/* max */ 0,
			0,
			null,
			mark(36),
			Integer.valueOf(36),
			allowProductEvidence,
			null,
			2038752
		);
	}

	/**
	 * The model must have globalGainUserSteps set. The gain row then spans its first to last value
	 * with step 1 and reads with verb 59.
	 */
	public static DacSetting ktGlobalGain(KtMicroCatalog.Model model) {
		IntProgression steps = model.getData$contour_core().globalGainUserSteps;
		if (steps != null) {
			SettingRead.WalkPlayGet get =
				new SettingRead.WalkPlayGet(59, new VolumeTrim$$ExternalSyntheticLambda0((byte) 6));
			FamilySettingsKt$ktGlobalGainRow$2 gainRow = FamilySettingsKt$ktGlobalGainRow$2.INSTANCE;

			return new DacSetting(
				"global-gain",
				"GLOBAL GAIN",
				SettingKind.LEVEL,
				EvidenceRank.VB,
				null,
				null,
				steps.first,
				steps.last,
				1,
				null,
				get,
				Integer.valueOf(59),
				true,
				null,
				1775920
			);
		}
		// This is the only path when the model has no gain steps.
		MathKt$$ExternalSyntheticBUOutline0.m$2("Required value was null.");
		return null;
	}
}
