package io.github.talvinor.contour.ui.kit;

/** Haptic feel state for the preamp dial. */

public final class PreampFeel {

    public final Haptics haptics;
    public double db;
    public int wallDone;

    public PreampFeel(Haptics haptics) {
        // Fails early with a NullPointerException when haptics is null.
        haptics.getClass();
        this.haptics = haptics;
    }

}
