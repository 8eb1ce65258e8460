package io.github.talvinor.contour.core;

import kotlinx.serialization.KSerializer;

public final class FilterType$Companion {
    /**
     * Returns the same cached serializer on every call.
     */
    public final KSerializer<FilterType> serializer() {
        return (KSerializer) FilterType.$cachedSerializer$delegate.getValue();
    }
}
