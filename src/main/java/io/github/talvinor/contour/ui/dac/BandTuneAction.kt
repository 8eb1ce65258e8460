/*
 * Tap handler for a band with two paths: with feedback it taps and hands band to actions.sender,
 * otherwise it writes band into the model directly.
 */
package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.kit.Haptics

internal class BandTuneAction(
    private val feedback: Boolean,
    private val haptics: Haptics,
    private val actions: TuneActions,
    private val band: Int,
    private val model: AppModel,
) : Function0<Unit> {
    override fun invoke() {
        if (feedback) {
            haptics.tap()
            actions.sender.leaveAb(`FocusOwnerImpl$$ExternalSyntheticLambda2`(band, actions.sheetState, 3.toByte()))
        } else {
            // selectedBand is set before scheduleState() so the scheduled state already holds the
            // new band.
            model.selectedBand = band
            model.scheduleState()
        }
    }
}
