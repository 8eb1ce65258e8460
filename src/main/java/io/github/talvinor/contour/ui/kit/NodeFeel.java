/*
 * Holds the scales, size and running drag state for moving an EQ node. The nonzero gain grid lines
 * and a gain limit are worked out once, at construction.
 */
package io.github.talvinor.contour.ui.kit;

import java.util.ArrayList;

/** Haptic feel state for an EQ node moved in frequency and gain. */

public final class NodeFeel {

    public final Haptics haptics;
    public final Scale freqScale, gainScale;
    public final float widthPx, density;
    public final double limitDb;
    // Gain grid lines, without the 0 dB line.
    public final ArrayList lines;
    public boolean zeroArmed;
    public long packAt;
    public float travelPx, speed;
    public double f, g;
    public int fDone, gDone;

    public NodeFeel(Haptics haptics, Scale freqScale, Scale gainScale, double minDb, double maxDb,
            float widthPx, float density) {
        haptics.getClass();
        this.haptics = haptics;
        this.freqScale = freqScale;
        this.gainScale = gainScale;
        this.widthPx = widthPx;
        this.density = density;
        Iterable grid = GridKt.gridDb(minDb, maxDb);
        ArrayList nonZero = new ArrayList();
        for (Object line : grid) {
            // Drops the 0 dB line, with a 1e-9 tolerance, so a range of -12 to 12 dB leaves -12,
            // -6, 6, 12.
            if (Math.abs(((Number) line).doubleValue()) > 1e-09) {
                nonZero.add(line);
            }
        }
        lines = nonZero;
        // The largest distance of the range from zero, at least 1. A range of -12 to 6 gives 12; a
        // range of 0 to 0 gives 1.
        limitDb = Math.max(Math.abs(minDb), Math.max(Math.abs(maxDb), 1.0));
        zeroArmed = true;
    }

}
