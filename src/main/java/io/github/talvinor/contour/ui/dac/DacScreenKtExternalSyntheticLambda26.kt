/*
 * Calls OptionWell again with the captured setting, selection, enabled flag and callbacks, passing
 * the saved change flags with bit 0 set through Updater.updateChangedFlags.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import io.github.talvinor.contour.core.native_.DacSetting

class DacScreenKtExternalSyntheticLambda26(private val setting: DacSetting, private val selected: Int?, private val enabled: Boolean, private val onSelect: (Int) -> Unit, private val onRejected: () -> Unit, n: Int) : Function2<GapComposer, Int, Unit> {
    /**
     * Stored as a Char, so only the low 16 bits of n are kept; code turns the value back into an
     * Int.
     */
    private val changedFlags: Char = n.toChar()

    override fun invoke(gapComposer: GapComposer, n: Int) {
        DacScreenKt.OptionWell(setting, selected, enabled, onSelect, onRejected, gapComposer, Updater.updateChangedFlags(changedFlags.code or 0b1))
    }
}
