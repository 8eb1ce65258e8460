package io.github.talvinor.contour.core;

/**
 * The shelf limits: gain from -6.0 to 6.0 dB, Q from 0.7 to 1.0.
 */
public final class ShelfLimits {
    public final double gainMinDb = -6.0;
    public final double gainMaxDb = 6.0;
    public final double qMin = 0.7;
    public final double qMax = 1.0;

    public final boolean equals(Object other) {
        // The fields are constants and the constant comparisons always hold, so every ShelfLimits
        // equals every other.
        return this == other || ((other instanceof ShelfLimits) && Double.compare(-6.0d, -6.0d) == 0 && Double.compare(6.0d, 6.0d) == 0 && Double.compare(0.7d, 0.7d) == 0 && Double.compare(1.0d, 1.0d) == 0);
    }

    public final int hashCode() {
        // A fixed value, consistent with equals across all instances.
        return Double.hashCode(1.0d) + ((Double.hashCode(0.7d) + ((Double.hashCode(6.0d) + (Double.hashCode(-6.0d) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "ShelfLimits(gainMinDb=-6.0, gainMaxDb=6.0, qMin=0.7, qMax=1.0)";
    }
}
