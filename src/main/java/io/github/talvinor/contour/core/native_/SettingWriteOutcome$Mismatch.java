package io.github.talvinor.contour.core.native_;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

/**
 * It answered, and read back a different value than was set.
 */
public final class SettingWriteOutcome$Mismatch implements SettingWriteOutcome {
    /**
     * The value the DAC read back after the write.
     */
    public final int read;

    public SettingWriteOutcome$Mismatch(int read) {
        this.read = read;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingWriteOutcome$Mismatch)) return false;
        SettingWriteOutcome$Mismatch mismatch = (SettingWriteOutcome$Mismatch) o;
        // Two mismatches are equal only when they read back the same value, so outcomes compare by
        // content.
        return this.read == mismatch.read;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.read);
    }

    @Override
    public final String toString() {
        return ObjectListKt$$ExternalSyntheticOutline0.m(this.read, "Mismatch(read=", ")");
    }
}
