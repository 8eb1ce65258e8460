/*
 * Handles a tap on one option cell. An enabled tap on an unselected option calls onSelect; a
 * disabled one plays the reject haptic, then calls onRejected. A tap on the selected option does
 * nothing.
 */
package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.ui.kit.Haptics

class DacScreenKtExternalSyntheticLambda33(private val enabled: Boolean, private val index: Int, private val selected: Int?, private val onSelect: (Int) -> Unit, private val haptics: Haptics, private val onRejected: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        if (enabled) {
            if (selected == null || index != selected) {
                onSelect.invoke(index)
            }
        } else if (selected == null || index != selected) {
            haptics.reject()
            onRejected.invoke()
        }
    }
}
