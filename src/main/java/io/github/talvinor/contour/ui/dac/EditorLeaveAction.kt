/*
 * Tap handler that can play a haptic tap and then passes a
 * FocusOwnerImpl$$ExternalSyntheticLambda2 built from editor and band to sender.leaveAb.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda2`
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics

internal class EditorLeaveAction(
    private val feedback: Boolean,
    private val haptics: Haptics,
    private val sender: Sender,
    private val editor: DacEditor,
    private val band: Int,
) : Function0<Unit> {
    override fun invoke() {
        // The tap comes before leaveAb, and leaveAb runs whether or not feedback is on.
        if (feedback) haptics.tap()
        sender.leaveAb(`FocusOwnerImpl$$ExternalSyntheticLambda2`(editor, band, 5.toByte()))
    }
}
