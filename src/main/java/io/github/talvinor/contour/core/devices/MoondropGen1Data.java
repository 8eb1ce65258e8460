/*
 * Describes one fixed multi-preset EQ device whose ids, report size, nine-band count, gain, Q and
 * frequency limits, picker flags, factory Q, timing delays and power-up preset are literals inside
 * equals, hashCode and toString. Four values vary per instance: the filter types, the preset
 * labels, the ordered factory frequencies and the per-preset band settings. equals compares those
 * four only, hashCode combines them with the literals, and toString prints everything, so equal
 * instances always hash alike.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.ShelfForm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MoondropGen1Data {

    public final Set<FilterType> types;

    public final Map<Integer, String> presetLabels;

    /**
     * This is a List, so equality also needs the same order and length; the same frequencies in
     * another order make two objects unequal.
     */
    public final List<Integer> factoryFrequenciesHz;

    public final Map<Integer, List<Gen1PresetBand>> presetBands;

    /**
     * References are stored as passed, so the caller's collections are shared, and later changes
     * to them alter equals and hashCode for this instance.
     */
    public MoondropGen1Data(
            Set<FilterType> types,
            Map<Integer, String> presetLabels,
            List<Integer> factoryFrequenciesHz,
            Map<Integer, List<Gen1PresetBand>> presetBands
    ) {
        this.types = types;
        this.presetLabels = presetLabels;
        this.factoryFrequenciesHz = factoryFrequenciesHz;
        this.presetBands = presetBands;
    }

    /** The frequency, gain and Q limits, as toString prints them. */
    public final double getMinFreqHz() {
        return 20.0;
    }

    public final double getMaxFreqHz() {
        return 20000.0;
    }

    public final double getMinGainDb() {
        return -12.0;
    }

    public final double getMaxGainDb() {
        return 12.0;
    }

    public final double getMinQ() {
        return 0.2;
    }

    public final double getMaxQ() {
        return 10.0;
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
        int result = (-172144619 + Integer.hashCode(13784)) * 31;
        result = (((Integer.hashCode(5273) + result) * 31 - 1561848831) * 31 + Integer.hashCode(1)) * 31;
        result = (result + Integer.hashCode(62)) * 31;
        result = (result + Integer.hashCode(9)) * 31;
        result = (result + Double.hashCode(-12.0)) * 31;
        result = (result + Double.hashCode(12.0)) * 31;
        result = (result + Double.hashCode(0.2)) * 31;
        result = (result + Double.hashCode(10.0)) * 31;
        result = (result + Double.hashCode(20.0)) * 31;
        result = (result + Double.hashCode(20000.0)) * 31;
        result = (this.types.hashCode() + result) * 31;
        result = (ShelfForm.SLOPE.hashCode() + result) * 31;
        result = ((this.presetLabels.hashCode() + result) * 31 + Integer.hashCode(0)) * 31;
        result = (result + Boolean.hashCode(true)) * 31;
        result = (result + Boolean.hashCode(true)) * 31;
        result = (result + this.factoryFrequenciesHz.hashCode()) * 31;
        result = (result + Double.hashCode(1.0)) * 31;
        // These long literals follow toString's timing entries in order, from replyWaitMs 12
        // through reconnectBackWaitMs 15000.
        result = (result + Long.hashCode(12L)) * 31;
        result = (result + Long.hashCode(6L)) * 31;
        result = (result + Long.hashCode(10L)) * 31;
        result = (result + Long.hashCode(12L)) * 31;
        result = (result + Long.hashCode(650L)) * 31;
        result = (result + Long.hashCode(500L)) * 31;
        result = (result + Long.hashCode(700L)) * 31;
        result = (result + Long.hashCode(3000L)) * 31;
        result = (result + Long.hashCode(15000L)) * 31;
        result = (result + Integer.hashCode(1)) * 31;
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
