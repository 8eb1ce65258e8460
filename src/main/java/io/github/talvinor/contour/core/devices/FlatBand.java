/*
 * Immutable pair of a centre frequency and a Q, with value equality and hashing over both fields.
 */
package io.github.talvinor.contour.core.devices;

public final class FlatBand {

    public final short freqHz;

    public final double q;

    public FlatBand(double q, int freqHz) {
        // The cast keeps only the low 16 bits, so frequencies must fit in a short: 20000 stays
        // 20000, while 40000 becomes -25536.
        this.freqHz = ((short) freqHz);
        this.q = q;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof FlatBand) {
                FlatBand that = (FlatBand) o;
                // Double.compare counts NaN as equal to NaN, unlike ==.
                if (this.freqHz != that.freqHz || Double.compare(this.q, that.q) != 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.q) + (Integer.hashCode(this.freqHz) * 31);
    }

    @Override
    public final String toString() {
        return "FlatBand(freqHz=" + this.freqHz + ", q=" + this.q + ")";
    }
}
