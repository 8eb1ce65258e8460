package io.github.talvinor.contour.ui.kit;

import androidx.compose.ui.hapticfeedback.HapticFeedback;

/**
 * Forwards haptic feedback to the base feedback only while the haptics level is not zero.
 */
public final class HapticsKt$rememberGatedHapticFeedback$1$1 implements HapticFeedback {

    public final Haptics $haptics; public final HapticFeedback $base;
    public HapticsKt$rememberGatedHapticFeedback$1$1(Haptics haptics, HapticFeedback base) {
        this.$haptics = haptics; this.$base = base;
    }
    @Override
    public final void performHapticFeedback_CdsT49E(int type) {
        // The level is read on every call, so a change applies at once. Any nonzero level passes,
        // negative included.
        if ($haptics.level != 0) $base.performHapticFeedback_CdsT49E(type);
    }
}
