/*
 * Runs action with a haptic cue: a reject cue when not valid, a tap when valid and enabled.
 */
package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.ui.kit.Haptics

internal class DacTapOrRejectAction(
    private val valid: Boolean,
    private val haptics: Haptics,
    private val action: Function0<Unit>,
    private val enabled: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        // Invalid input still runs action after the reject cue; a valid but disabled state does
        // nothing at all.
        if (!valid) {
            haptics.reject()
            action()
        } else if (enabled) {
            haptics.tap()
            action()
        }
    }
}
