/*
 * Describes one fixed multi-preset EQ device whose ids, report size, nine-band count, gain, Q and
 * frequency limits, picker flags, factory Q, timing delays and power-up preset are literals inside
 * equals, hashCode and toString. Four values vary per instance: the filter types, the preset
 * labels, the ordered factory frequencies and the per-preset band settings. equals compares those
 * four only, hashCode combines them with the literals, and toString prints everything, so equal
 * instances always hash alike.
 */
package io.github.talvinor.contour.core.devices;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

import io.github.talvinor.contour.core.ShelfForm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MoondropGen1Data {

    public final Set types;

    public final Map presetLabels;

    /**
     * This is a List, so equality also needs the same order and length; the same frequencies in
     * another order make two objects unequal.
     */
    public final List factoryFrequenciesHz;

    public final Map presetBands;

    /**
     * References are stored as passed, so the caller's collections are shared, and later changes
     * to them alter equals and hashCode for this instance.
     */
    public MoondropGen1Data(
            Set types,
            Map presetLabels,
            List factoryFrequenciesHz,
            Map presetBands
    ) {
        this.types = types;
        this.presetLabels = presetLabels;
        this.factoryFrequenciesHz = factoryFrequenciesHz;
        this.presetBands = presetBands;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof MoondropGen1Data)) {
                return false;
            }

            MoondropGen1Data that = (MoondropGen1Data) o;
            // The literal comparisons always give 0, so the outcome turns on types, presetLabels,
            // factoryFrequenciesHz and presetBands, checked in that order and stopping at the
            // first mismatch.
            if (Double.compare(-12.0, -12.0) != 0
                    || Double.compare(12.0, 12.0) != 0
                    || Double.compare(0.2, 0.2) != 0
                    || Double.compare(10.0, 10.0) != 0
                    || Double.compare(20.0, 20.0) != 0
                    || Double.compare(20000.0, 20000.0) != 0
                    || !this.types.equals(that.types)
                    || !this.presetLabels.equals(that.presetLabels)
                    || !this.factoryFrequenciesHz.equals(that.factoryFrequenciesHz)
                    || Double.compare(1.0, 1.0) != 0
                    || !this.presetBands.equals(that.presetBands)) {
                return false;
            }
        } else {
            // The same reference returns true at once without comparing any field; both branches
            // end in true, so only the mismatch clause above yields false.
            return true;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Only the four fields differ between instances, so the literal terms shift every hash
        // alike and equal objects always produce the same sum.
        int result = ObjectListKt$$ExternalSyntheticOutline0.m(13784, -172144619, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(1, ((Integer.hashCode(5273) + result) * 31 - 1561848831) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(62, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(9, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(-12.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(12.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(0.2, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(10.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(20.0, result, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(20000.0, result, 31);
        result = (this.types.hashCode() + result) * 31;
        result = (ShelfForm.SLOPE.hashCode() + result) * 31;
        result = ObjectListKt$$ExternalSyntheticOutline0.m(0, (this.presetLabels.hashCode() + result) * 31, 31);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, true);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, true);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, this.factoryFrequenciesHz);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(1.0, result, 31);
        // These long literals follow toString's timing entries in order, from replyWaitMs 12
        // through reconnectBackWaitMs 15000.
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 12L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 6L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 10L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 12L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 650L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 500L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 700L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 3000L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(result, 31, 15000L);
        result = ObjectListKt$$ExternalSyntheticOutline0.m(1, result, 31);
        result = (this.presetBands.hashCode() + result) * 31;
        return Boolean.hashCode(true) + result;
    }

    @Override
    public final String toString() {
        // customIndex 0 and powerUpPreset 1 are fixed text here, not fields, so they read the same
        // for every instance.
        return "MoondropGen1Data(id=moondrop-dusk, name=Moondrop DUSK-SP, vendorId=13784, productId=5273, productName=DUSK-SP, reportId=1, reportBytes=62, bands=9, gainMinDb=-12.0, gainMaxDb=12.0, qMin=0.2, qMax=10.0, freqMinHz=20.0, freqMaxHz=20000.0, types=" + this.types + ", shelfForm=" + ShelfForm.SLOPE + ", presetLabels=" + this.presetLabels + ", customIndex=0, stockPicker=true, stockPickerInline=true, factoryFrequenciesHz=" + this.factoryFrequenciesHz + ", factoryQ=1.0, replyWaitMs=12, writeGapMs=6, afterCommitMs=10, afterSelectMs=12, restartLeavesAfterMs=650, restartAwayMinMs=500, restartAwayMaxMs=700, reconnectGoneWaitMs=3000, reconnectBackWaitMs=15000, powerUpPreset=1, presetBands=" + this.presetBands + ", hardwareVerified=true)";
    }
}
