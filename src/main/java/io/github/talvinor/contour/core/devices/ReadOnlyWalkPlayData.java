/*
 * Describes one fixed EQ device, with its ids, report id, eight bands, gain and Q limits, slope
 * shelf form and a 93750 Hz coefficient rate held as literals in equals, hashCode and toString.
 * Only the set of filter types varies, so two instances are equal exactly when their types sets
 * are equal, and hashCode follows the same rule.
 */
package io.github.talvinor.contour.core.devices;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

import io.github.talvinor.contour.core.ShelfForm;

import java.util.Set;

public final class ReadOnlyWalkPlayData {

    public final Set types;

    /**
     * The set reference is stored as passed, so later changes to it alter equals and hashCode.
     */
    public ReadOnlyWalkPlayData(Set types) {
        this.types = types;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ReadOnlyWalkPlayData) {
                ReadOnlyWalkPlayData that = (ReadOnlyWalkPlayData) o;
                // Each literal comparison yields 0 and never fails, so only the types sets decide
                // equality.
                if (Double.compare(-10.0, -10.0) != 0
                        || Double.compare(10.0, 10.0) != 0
                        || Double.compare(0.1, 0.1) != 0
                        || Double.compare(10.0, 10.0) != 0
                        || !this.types.equals(that.types)
                        || Double.compare(93750.0, 93750.0) != 0) {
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
        int result = ObjectListKt$$ExternalSyntheticOutline0.m(13058, -1430801907, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(11, ((Integer.hashCode(4805) + result) * 31 + 2039509657) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(75, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(8, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(-10.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(10.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(0.1, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(10.0, result, 31);
        result = (this.types.hashCode() + result) * 31;
        result = (ShelfForm.SLOPE.hashCode() + result) * 31;
        // The 93750.0 literal matches coefficientRateHz in toString; being constant, it shifts
        // every hash by the same amount.
        return Double.hashCode(93750.0) + result;
    }

    @Override
    public final String toString() {
        return "ReadOnlyWalkPlayData(id=moondrop-echo-a, name=Moondrop Echo-A, vendorId=13058, productId=4805, usbName=ECHO-A, schemeNo=11, reportId=75, bands=8, gainMinDb=-10.0, gainMaxDb=10.0, qMin=0.1, qMax=10.0, types=" + this.types + ", shelfForm=" + ShelfForm.SLOPE + ", coefficientRateHz=93750.0)";
    }
}
