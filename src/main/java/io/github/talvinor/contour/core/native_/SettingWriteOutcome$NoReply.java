package io.github.talvinor.contour.core.native_;

/**
 * It went out, but the DAC never answered, so it cannot be said to have landed.
 */
public final class SettingWriteOutcome$NoReply implements SettingWriteOutcome {
    /**
     * Shared instance. equals accepts any NoReply, not only this one.
     */
    public static final SettingWriteOutcome$NoReply INSTANCE = new SettingWriteOutcome$NoReply();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingWriteOutcome$NoReply)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A fixed hash, which keeps every NoReply equal and hashing alike.
        return -1594957815;
    }

    @Override
    public final String toString() {
        return "NoReply";
    }
}
