package io.github.talvinor.contour.core;

/** The band strip's layout. */
public final class BandStripPlan {
    /**
     * Value object holding whether the strip scrolls plus its cell and numbers sizes in dp; equality
     * is by value.
     */
    public static final class Plan {
        public final boolean scroll;
        public final double cellDp;
        public final double numbersDp;

        public Plan(boolean scroll, double cellDp, double numbersDp) {
            this.scroll = scroll;
            this.cellDp = cellDp;
            this.numbersDp = numbersDp;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Plan)) return false;
            Plan o = (Plan) other;
            if (scroll != o.scroll) return false;
            // Double.compare rather than == makes NaN equal NaN and 0.0 differ from -0.0, matching
            // Double.hashCode.
            if (Double.compare(cellDp, o.cellDp) != 0) return false;
            return Double.compare(numbersDp, o.numbersDp) == 0;
        }

        public final int hashCode() {
            int result = Boolean.hashCode(scroll);
            result = 31 * result + Double.hashCode(cellDp);
            return 31 * result + Double.hashCode(numbersDp);
        }

        public final String toString() {
            return "Plan(scroll=" + scroll + ", cellDp=" + cellDp + ", numbersDp=" + numbersDp + ")";
        }
    }
}
