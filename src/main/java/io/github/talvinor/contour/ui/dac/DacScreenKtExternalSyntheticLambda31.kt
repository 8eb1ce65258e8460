/*
 * Calls DacSlider again with the captured setting, selection, value range, flags and callbacks,
 * passing changedFlags with bit 0 set through Updater.updateChangedFlags; the n argument is not
 * used.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import io.github.talvinor.contour.core.native_.DacSetting

/**
 * changedFlags keeps the full Int value it was given.
 */
class DacScreenKtExternalSyntheticLambda31(private val setting: DacSetting, private val selected: Int?, private val minValue: Int, private val maxValue: Int, private val enabled: Boolean, private val isLive: Boolean, private val onChange: (Int) -> Unit, private val onCommit: (Int) -> Unit, private val onBlocked: () -> Unit, private val onFinished: () -> Unit, private val changedFlags: Int) : Function2<GapComposer, Int, Unit> {
    override fun invoke(gapComposer: GapComposer, n: Int) {
        DacScreenKt.DacSlider(setting, selected, minValue, maxValue, enabled, isLive, onChange, onCommit, onBlocked, onFinished, gapComposer, Updater.updateChangedFlags(changedFlags or 0b1))
    }
}
