/*
 * Describes one fixed EQ device whose name, vendor and product ids, report layout, band count, and
 * gain, Q, frequency and pre-gain limits exist only as literals inside equals, hashCode and
 * toString. Only four values vary between instances: the writable band indexes, the offered and
 * native filter types, and a shelf Q scale. equals decides on those four alone, hashCode mixes
 * them with the same literals, and toString prints both, so the three methods agree on what makes
 * two instances equal.
 */
package io.github.talvinor.contour.core.devices;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

import io.github.talvinor.contour.core.ShelfForm;

import java.util.Map;
import java.util.Set;

public final class MoondropData {

    public final Set writableIndexes;

    public final Set offeredTypes;

    public final Map nativeTypes;

    public final double shelfQScale;

    /**
     * References are stored as passed, so the caller's collections are shared; mutating them
     * afterwards changes equals and hashCode results, which breaks lookup if the instance is held
     * in a HashSet or used as a HashMap key.
     */
    public MoondropData(
            Set writableIndexes,
            Set offeredTypes,
            Map nativeTypes,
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
        int result = ObjectListKt$$ExternalSyntheticOutline0.m(13784, -216598691, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(75, ((Integer.hashCode(285) + result) * 31 + 1134202833) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(64, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(7, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(8, (this.writableIndexes.hashCode() + result) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(-18.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(12.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(0.1, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(10.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(20.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(20000.0, result, 31);
        result = (this.offeredTypes.hashCode() + result) * 31;
        result = (this.nativeTypes.hashCode() + result) * 31;
        result = ObjectListKt$$ExternalSyntheticOutline0.m(this.shelfQScale, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(-128.0, (ShelfForm.Q.hashCode() + result) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(0.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(-18.0, result, 31);
        return Double.hashCode(0.0) + result;
    }

    @Override
    public final String toString() {
        // Fixed device values are written straight into the string; only the four fields and the
        // shelf form's own toString are read at run time.
        return "MoondropData(name=Moondrop Dawn Pro 2, vendorId=13784, productId=285, productName=DAWN PRO2, reportId=75, reportBytes=64, writableIndex=7, writableIndexes=" + this.writableIndexes + ", bands=8, gainMinDb=-18.0, gainMaxDb=12.0, qMin=0.1, qMax=10.0, freqMinHz=20.0, freqMaxHz=20000.0, offeredTypes=" + this.offeredTypes + ", nativeTypes=" + this.nativeTypes + ", shelfQScale=" + this.shelfQScale + ", shelfForm=" + ShelfForm.Q + ", preGainMinDb=-128.0, preGainMaxDb=0.0, globalGainMinDb=-18.0, globalGainMaxDb=0.0)";
    }
}
