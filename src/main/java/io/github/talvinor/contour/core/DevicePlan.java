/*
 * Models the outcome of planning for a device as value types. Ready carries a preamp level in dB
 * together with the band writes, and Rejected carries a list of issue strings. Each type compares,
 * hashes and prints by its fields, so outcomes built from equal lists and numbers are equal.
 */
package io.github.talvinor.contour.core;

import java.util.List;

/**
 * The device-bound planning outcome.
 */
public interface DevicePlan {
    public static final class Ready implements DevicePlan {
        public final List<WalkPlay.BandWrite> bands;
        public final int preampDb;

        /**
         * The argument order is preamp first, then bands. The list is kept by reference, so later
         * changes to it show through bands, equals and hashCode.
         */
        public Ready(int preampDb, List<WalkPlay.BandWrite> bands) {
            this.bands = bands;
            this.preampDb = preampDb;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Ready)) {
                return false;
            }
            Ready ready = (Ready) obj;
            // List equality is element by element and in order, so the same writes in a different
            // order make unequal plans.
            return this.bands.equals(ready.bands) && this.preampDb == ready.preampDb;
        }

        public final int hashCode() {
            // For example, with preampDb 3 and a bands hash of h, the result is 31*h + 3.
            return Integer.hashCode(this.preampDb) + (this.bands.hashCode() * 31);
        }

        public final String toString() {
            int preampDb = this.preampDb;
            StringBuilder sb = new StringBuilder("Ready(bands=");
            sb.append(bands);
            sb.append(", preampDb=");
            sb.append(preampDb);
            sb.append(")");
            return sb.toString();
        }
    }

    public static final class Rejected implements DevicePlan {
        public final List<String> issues;

        /**
         * The issues list is kept as given, not copied.
         */
        public Rejected(List<String> issues) {
            this.issues = issues;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Rejected)) {
                return false;
            }
            Rejected rejected = (Rejected) obj;
            return this.issues.equals(rejected.issues);
        }

        public final int hashCode() {
            return this.issues.hashCode();
        }

        public final String toString() {
            return "Rejected(issues=" + this.issues + ")";
        }
    }
}
