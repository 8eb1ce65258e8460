/*
 * A no-argument callback that calls haptics.segStart unless silent is set.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.ui.kit.Haptics

class TuneScreenKtExternalSyntheticLambda39(
    val silent: Boolean,
    val haptics: Haptics,
    val variant: Byte,
) : Function0<Unit> {
    override fun invoke() {
        val haptics = haptics
        val silent = silent
        // Every branch does the same thing, so the variant value does not change the outcome.
        when (variant.toInt()) {
            0 ->
                if (!silent) {
                    haptics.segStart()
                }
            1 ->
                if (!silent) {
                    haptics.segStart()
                }
            2 ->
                if (!silent) {
                    haptics.segStart()
                }
            else ->
                if (!silent) {
                    haptics.segStart()
                }
        }
    }
}
