package io.github.talvinor.contour.ui.kit;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import io.github.talvinor.contour.usb.DacClient$$ExternalSyntheticLambda32;

/**
 * The haptics settings available to composables.
 */

public abstract class HapticsKt {

    /**
     * A static local, so changing the provided value recomposes the whole subtree below the
     * provider rather than tracking each reader.
     */
    public static final StaticProvidableCompositionLocal LocalHaptics = new StaticProvidableCompositionLocal(
            new DacClient$$ExternalSyntheticLambda32((byte) 18), (byte) 0);
}
