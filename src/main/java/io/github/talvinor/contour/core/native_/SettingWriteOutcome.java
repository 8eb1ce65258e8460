package io.github.talvinor.contour.core.native_;

/**
 * How a DAC setting write reconciled with the native reply.
 */
public interface SettingWriteOutcome {
    /**
     * The DAC reported it in effect: the change took.
     */
    public static final class Verified implements SettingWriteOutcome {
        /**
         * Shared instance. equals accepts any Verified, not only this one.
         */
        public static final Verified INSTANCE = new Verified();

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Verified)) return false;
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

    /**
     * It answered, and read back a different value than was set.
     */
    public static final class Mismatch implements SettingWriteOutcome {
        /**
         * The value the DAC read back after the write.
         */
        public final int read;

        public Mismatch(int read) {
            this.read = read;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Mismatch)) return false;
            Mismatch mismatch = (Mismatch) o;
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
            return "Mismatch(read=" + this.read + ")";
        }
    }

    /**
     * It went out, but the DAC never answered, so it cannot be said to have landed.
     */
    public static final class NoReply implements SettingWriteOutcome {
        /**
         * Shared instance. equals accepts any NoReply, not only this one.
         */
        public static final NoReply INSTANCE = new NoReply();

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NoReply)) return false;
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
}
