package io.github.talvinor.contour.core.native_;

/** The max-volume setting row. */
public abstract class VolumeTrim {
    /**
     * Read back through a WalkPlay get whose reply is handled by ValueMapper class 0.
     */
    public static final DacSetting ROW = new DacSetting(
        "max-volume",
        "MAX VOLUME",
        SettingKind.LEVEL,
        EvidenceRank.HW,
        null,
        null,
        -30,
        0,
        0,
        null,
        new SettingRead.WalkPlayGet(3, new ValueMapper((byte) 0)),
        3,
        true,
        null,
        2038064
    );
}
