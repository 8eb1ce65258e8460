package io.github.talvinor.contour.core;

import java.util.ArrayList;

/**
 * The accepted outcome: the bands to apply and the preamp in whole dB.
 */
public final class DevicePlan$Ready implements DevicePlan {
    public final ArrayList bands;
    public final int preampDb;

    public DevicePlan$Ready(int preampDb, ArrayList bands) {
        this.bands = bands;
        this.preampDb = preampDb;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DevicePlan$Ready)) {
            return false;
        }
        DevicePlan$Ready ready = (DevicePlan$Ready) obj;
        // Bands compare element by element in order, so a reordered list makes a different plan.
        return this.bands.equals(ready.bands) && this.preampDb == ready.preampDb;
    }

    public final int hashCode() {
        // Uses the same two fields as equals, so equal plans hash alike.
        return Integer.hashCode(this.preampDb) + (this.bands.hashCode() * 31);
    }

    public final String toString() {
        ArrayList bands = this.bands;
        int preampDb = this.preampDb;
        StringBuilder sb = new StringBuilder("Ready(bands=");
        sb.append(bands);
        sb.append(", preampDb=");
        sb.append(preampDb);
        sb.append(")");
        return sb.toString();
    }
}
