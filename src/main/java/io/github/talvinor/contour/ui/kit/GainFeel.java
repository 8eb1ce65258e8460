package io.github.talvinor.contour.ui.kit;

import kotlin.math.MathKt;

/** Haptic feel state for a gain dial, counted in tenths of a dB. */

public final class GainFeel {

    public final Haptics haptics;
    public final int loT, hiT;
    // Largest distance of the range from zero in tenths, at least 1.
    public final int limitT;
    public boolean zeroArmed;
    public int tenths;
    public int wallDone;

    public GainFeel(Haptics haptics, Scale scale) {
        haptics.getClass();
        this.haptics = haptics;
        // Scale limits become whole tenths. For example -12.0 and 6.0 give loT -120, hiT 60 and
        // limitT 120. roundToInt throws on NaN.
        loT = MathKt.roundToInt(scale.min * 10.0);
        hiT = MathKt.roundToInt(scale.max * 10.0);
        int largest = Math.max(Math.abs(loT), Math.abs(hiT));
        limitT = largest < 1 ? 1 : largest;
        zeroArmed = true;
    }

}
