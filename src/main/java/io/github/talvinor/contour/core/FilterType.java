/*
 * Lists the response shapes a band can take. It supplies a kotlinx.serialization serializer for
 * them that is built on first request and then shared.
 */
package io.github.talvinor.contour.core;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.EnumSerializer;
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

    public static final Companion Companion = new Companion();

    /**
     * In PUBLICATION mode, concurrent first callers may each build a serializer, but all of them
     * get the first one stored. The serializer uses the qualified name and the values in
     * declaration order.
     */
    public static final Lazy $cachedSerializer$delegate =
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> new EnumSerializer<>("io.github.talvinor.contour.core.FilterType", values()));

    FilterType() {
    }

    public static final class Companion {
        public final KSerializer<FilterType> serializer() {
            return (KSerializer) FilterType.$cachedSerializer$delegate.getValue();
        }
    }
}
