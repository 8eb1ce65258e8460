/*
 * Immutable preset EQ band of frequency, gain in dB and Q, all doubles, with value equality and a
 * hash built over the three fields in declaration order.
 */
package io.github.talvinor.contour.core.devices;

public final class Gen1PresetBand {

    public final double freqHz;

    public final double gainDb;

    public final double q;

    /**
     * There are no range checks: any double, including a negative value or NaN, is stored as
     * given.
     */
    public Gen1PresetBand(double freqHz, double gainDb, double q) {
        this.freqHz = freqHz;
        this.gainDb = gainDb;
        this.q = q;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Gen1PresetBand) {
                Gen1PresetBand that = (Gen1PresetBand) o;
                // Double.compare, unlike ==, counts NaN equal to NaN and 0.0 unequal to -0.0,
                // which matches Double.hashCode so that equal bands hash alike.
                if (Double.compare(this.freqHz, that.freqHz) != 0
                        || Double.compare(this.gainDb, that.gainDb) != 0
                        || Double.compare(this.q, that.q) != 0) {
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
        int result = Double.hashCode(this.freqHz) * 31;
        result = (result + Double.hashCode(this.gainDb)) * 31;
        return Double.hashCode(this.q) + result;
    }

    @Override
    public final String toString() {
        return "Gen1PresetBand(freqHz=" + this.freqHz + ", gainDb=" + this.gainDb + ", q=" + this.q + ")";
    }
}
