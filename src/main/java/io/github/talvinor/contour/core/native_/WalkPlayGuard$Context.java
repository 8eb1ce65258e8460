package io.github.talvinor.contour.core.native_;

/** What the device is doing, as far as the guard cares. */
public enum WalkPlayGuard$Context {
    NORMAL, RESET, MIC_SAVE, VOLUME_SAVE;
}
