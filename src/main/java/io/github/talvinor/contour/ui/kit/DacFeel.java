package io.github.talvinor.contour.ui.kit;

/**
 * Haptic feel state for a DAC dial.
 */

public final class DacFeel {

    public final Haptics haptics;
    public final int min, max;
    public final boolean centred;
    public boolean homeArmed;
    // Width of the range, at least 1.
    public final int span;
    // Largest distance from zero, at least 1.
    public final int reach;
    public int step;
    public int wallDone;

    public DacFeel(int min, int max, Haptics haptics, boolean centred) {
        // Fails early with a NullPointerException when haptics is null.
        haptics.getClass();
        this.haptics = haptics;
        this.min = min;
        this.max = max;
        this.centred = centred;
        homeArmed = true;
        // Clamped so span can be divided by. For example min -12 and max 6 give span 18 and reach
        // 12, and min equal to max gives span 1.
        int range = max - min;
        span = range < 1 ? 1 : range;
        int largest = Math.max(Math.abs(min), Math.abs(max));
        reach = largest >= 1 ? largest : 1;
    }

}
