/*
 * Holds one of two deferred actions, chosen by kind: kind 0 plays haptics and may run a callback,
 * and any other kind unregisters a saved-state provider.
 */
package io.github.talvinor.contour.ui.tune

import androidx.savedstate.internal.SavedStateRegistryImpl
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.usb.SharingConfig

private class TuneActionLambda(
    private val kind: Byte,
    private val flag: Boolean,
    private val target: Any,
    private val argument: Any,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // flag decides: tap and then run the action, or play only the reject haptic.
            0.toByte() -> {
                val haptics = target as Haptics
                val action = argument as () -> Unit
                if (flag) {
                    haptics.tap()
                    action()
                } else haptics.reject()
            }

            else -> {
                val config = target as SharingConfig<*>
                val key = argument as String
                if (flag) {
                    val registry = config.upstream as SavedStateRegistryImpl
                    // Removal happens under the registry's lock; with flag false nothing is
                    // removed.
                    synchronized(registry.lock) {
                        registry.keyToProviders.remove(key)
                    }
                }
            }
        }
    }
}
