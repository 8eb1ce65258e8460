/*
 * Describes one fixed EQ device whose name, vendor and product ids, report layout, band count, and
 * gain, Q, frequency and pre-gain limits exist only as literals inside equals, hashCode and
 * toString. Only four values vary between instances: the writable band indexes, the offered and
 * native filter types, and a shelf Q scale. equals decides on those four alone, hashCode mixes
 * them with the same literals, and toString prints both, so the three methods agree on what makes
 * two instances equal.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.ShelfForm;

import java.util.Map;
import java.util.Set;

public final class MoondropData {

    public final Set<Integer> writableIndexes;

    public final Set<FilterType> offeredTypes;

    public final Map<Integer, FilterType> nativeTypes;

    public final double shelfQScale;

    /**
     * References are stored as passed, so the caller's collections are shared; mutating them
     * afterwards changes equals and hashCode results, which breaks lookup if the instance is held
     * in a HashSet or used as a HashMap key.
     */
    public MoondropData(
            Set<Integer> writableIndexes,
            Set<FilterType> offeredTypes,
            Map<Integer, FilterType> nativeTypes,
            double shelfQScale
    ) {
        this.writableIndexes = writableIndexes;
        this.offeredTypes = offeredTypes;
        this.nativeTypes = nativeTypes;
        this.shelfQScale = shelfQScale;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof MoondropData)) {
                return false;
            }

            MoondropData that = (MoondropData) o;
            // Every Double.compare here pits a literal against itself and yields 0, so those
            // clauses never fail; the result rests on writableIndexes, offeredTypes, nativeTypes
            // and shelfQScale, the last under Double.compare, where NaN equals NaN and 0.0 differs
            // from -0.0.
            if (!this.writableIndexes.equals(that.writableIndexes)
                    || Double.compare(-18.0, -18.0) != 0
                    || Double.compare(12.0, 12.0) != 0
                    || Double.compare(0.1, 0.1) != 0
                    || Double.compare(10.0, 10.0) != 0
                    || Double.compare(20.0, 20.0) != 0
                    || Double.compare(20000.0, 20000.0) != 0
                    || !this.offeredTypes.equals(that.offeredTypes)
                    || !this.nativeTypes.equals(that.nativeTypes)
                    || Double.compare(this.shelfQScale, that.shelfQScale) != 0
                    || Double.compare(-128.0, -128.0) != 0 || Double.compare(0.0, 0.0) != 0
                    || Double.compare(-18.0, -18.0) != 0 || Double.compare(0.0, 0.0) != 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The fixed literals add the same amount for every instance, so only the four fields make
        // hashes differ, which keeps equal objects on equal hashes.
        int result = (-216598691 + Integer.hashCode(13784)) * 31;
        result = (((Integer.hashCode(285) + result) * 31 + 1134202833) * 31 + Integer.hashCode(75)) * 31;
        result = (result + Integer.hashCode(64)) * 31;
        result = (result + Integer.hashCode(7)) * 31;
        result = ((this.writableIndexes.hashCode() + result) * 31 + Integer.hashCode(8)) * 31;
        result = (result + Double.hashCode(-18.0)) * 31;
        result = (result + Double.hashCode(12.0)) * 31;
        result = (result + Double.hashCode(0.1)) * 31;
        result = (result + Double.hashCode(10.0)) * 31;
        result = (result + Double.hashCode(20.0)) * 31;
        result = (result + Double.hashCode(20000.0)) * 31;
        result = (this.offeredTypes.hashCode() + result) * 31;
        result = (this.nativeTypes.hashCode() + result) * 31;
        result = (result + Double.hashCode(this.shelfQScale)) * 31;
        result = ((ShelfForm.Q.hashCode() + result) * 31 + Double.hashCode(-128.0)) * 31;
        result = (result + Double.hashCode(0.0)) * 31;
        result = (result + Double.hashCode(-18.0)) * 31;
        return Double.hashCode(0.0) + result;
    }

    @Override
    public final String toString() {
        // Fixed device values are written straight into the string; only the four fields and the
        // shelf form's own toString are read at run time.
        return "MoondropData(name=Moondrop Dawn Pro 2, vendorId=13784, productId=285, productName=DAWN PRO2, reportId=75, reportBytes=64, writableIndex=7, writableIndexes=" + this.writableIndexes + ", bands=8, gainMinDb=-18.0, gainMaxDb=12.0, qMin=0.1, qMax=10.0, freqMinHz=20.0, freqMaxHz=20000.0, offeredTypes=" + this.offeredTypes + ", nativeTypes=" + this.nativeTypes + ", shelfQScale=" + this.shelfQScale + ", shelfForm=" + ShelfForm.Q + ", preGainMinDb=-128.0, preGainMaxDb=0.0, globalGainMinDb=-18.0, globalGainMaxDb=0.0)";
    }
}
