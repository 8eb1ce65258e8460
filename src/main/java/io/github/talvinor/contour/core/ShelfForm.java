package io.github.talvinor.contour.core;

/**
 * How a shelf's steepness is given.
 */
public enum ShelfForm {
    /** How steeply the shelf climbs, in dB/oct. */
    SLOPE,
    /** How peaked the shelf's corner is, as Q. */
    Q;

    /**
     * Preamp caches per form, so the same bands under the other form are scanned afresh.
     */
    ShelfForm() {
    }
}
