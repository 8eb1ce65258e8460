package io.github.talvinor.contour.core;

import java.util.ArrayList;

/**
 * One cached preamp result, keyed by the enabled bands and form it was computed for.
 */
public final class Preamp$Answer {
    public final ArrayList bands;
    public final ShelfForm form;
    public final int db;

    public Preamp$Answer(ArrayList bands, ShelfForm form, int db) {
        this.bands = bands;
        this.form = form;
        this.db = db;
    }
}
