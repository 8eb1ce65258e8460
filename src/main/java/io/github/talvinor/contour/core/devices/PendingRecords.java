/*
 * Abstract holder of a shared index range constant.
 */
package io.github.talvinor.contour.core.devices;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public abstract class PendingRecords {

    static {
        RangesKt.rangeTo(20.0, 20000.0);
    }

    /**
     * Inclusive at both ends: sixteen indexes, 0 through 15.
     */
    public static final IntRange DAWN_EQ_INDEX_RANGE = new IntRange(0, 15);
}
