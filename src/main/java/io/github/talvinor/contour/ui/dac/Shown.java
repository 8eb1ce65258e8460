package io.github.talvinor.contour.ui.dac;

/**
 * What a DAC readout shows.
 */

public enum Shown {
    /**
     * Reordering these constants changes their ordinal values.
     */
    VALUE, NO_REPLY, PENDING, NONE
}
