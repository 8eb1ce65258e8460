package io.github.talvinor.contour.ui;

/** Elevation level of a surface. */
public enum Lift {
    /**
     * Reordering these constants changes their ordinal values.
     */
    CARD,
    RAISED,
    HERO,
}
