package io.github.talvinor.contour.core.native_;

/**
 * The DAC reported it in effect: the change took.
 */
public final class SettingWriteOutcome$Verified implements SettingWriteOutcome {
    /**
     * Shared instance. equals accepts any Verified, not only this one.
     */
    public static final SettingWriteOutcome$Verified INSTANCE = new SettingWriteOutcome$Verified();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingWriteOutcome$Verified)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A fixed hash, which keeps every Verified equal and hashing alike.
        return -507047832;
    }

    @Override
    public final String toString() {
        return "Verified";
    }
}
