package io.github.talvinor.contour.core.native_;

/**
 * How a DAC setting write reconciled with the native reply.
 */
public interface SettingWriteOutcome {
}
