/*
 * Holds the max-volume setting as a single shared DacSetting row, a level in dB built with the
 * values -30, 0 and 1. Its read goes through SettingRead.WalkPlayGet with ValueMapper case 0,
 * which returns null for any reply frame.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.collections.CollectionsKt;

/** The max-volume setting row. */
public abstract class VolumeTrim {
    public static final DacSetting ROW = new DacSetting(
        "max-volume",
        "MAX VOLUME",
        SettingKind.LEVEL,
        EvidenceRank.HW,
        CollectionsKt.emptyList(),
        CollectionsKt.emptyList(),
        -30,
        0,
        1,
        "dB",
        0,
        null,
        null,
        new SettingRead.WalkPlayGet(3, new ValueMapper((byte) 0)),
        3,
        true,
        null,
        1,
        null,
        false,
        false
    );
}
