package io.github.talvinor.contour.ui.kit;

/** Haptic feel state for a frequency dial. */

public final class FreqFeel {

    public final Haptics haptics;
    public final Scale scale;
    /**
     * hz and wallDone start at 0 until set.
     */
    public double hz;
    public int wallDone;

    public FreqFeel(Haptics haptics, Scale scale) {
        // Fails early with a NullPointerException when haptics is null.
        haptics.getClass();
        this.haptics = haptics;
        this.scale = scale;
    }

}
