/*
 * Describes one fixed EQ device, with its ids, report id, eight bands, gain and Q limits, slope
 * shelf form and a 93750 Hz coefficient rate held as literals in equals, hashCode and toString.
 * Only the set of filter types varies, so two instances are equal exactly when their types sets
 * are equal, and hashCode follows the same rule.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.ShelfForm;

import java.util.Set;

public final class ReadOnlyWalkPlayData {

    public final Set<FilterType> types;

    /**
     * The set reference is stored as passed, so later changes to it alter equals and hashCode.
     */
    public ReadOnlyWalkPlayData(Set<FilterType> types) {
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
        int result = (-1430801907 + Integer.hashCode(13058)) * 31;
        result = (((Integer.hashCode(4805) + result) * 31 + 2039509657) * 31 + Integer.hashCode(11)) * 31;
        result = (result + Integer.hashCode(75)) * 31;
        result = (result + Integer.hashCode(8)) * 31;
        result = (result + Double.hashCode(-10.0)) * 31;
        result = (result + Double.hashCode(10.0)) * 31;
        result = (result + Double.hashCode(0.1)) * 31;
        result = (result + Double.hashCode(10.0)) * 31;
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
