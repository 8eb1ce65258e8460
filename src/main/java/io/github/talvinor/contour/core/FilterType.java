package io.github.talvinor.contour.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

/**
 * The response shapes a band can take.
 */
public enum FilterType {
    PEAK,
    LOW_SHELF,
    HIGH_SHELF,
    LOW_PASS,
    HIGH_PASS,
    BAND_PASS,
    ALL_PASS;

    public static final FilterType$Companion Companion = new FilterType$Companion();

    /**
     * Built on first use; PUBLICATION lets racing threads each build one, but all get the first
     * published value.
     */
    public static final Lazy $cachedSerializer$delegate =
            ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new Dsp$$ExternalSyntheticLambda0((byte) 23));

    FilterType() {
    }
}
