package io.github.talvinor.contour.model;

import io.github.talvinor.contour.core.Profile;

/**
 * A saved match: an EQ, its profile and whether it is on.
 */

public final class SavedMatch {
    public final Object eq;
    public final Profile p;
    public final boolean on;
    /**
     * Keeps the three values as given; none is checked for null.
     */
    public SavedMatch(Object eq, Profile p, boolean on) {
        this.eq = eq;
        this.p = p;
        this.on = on;
    }
}
