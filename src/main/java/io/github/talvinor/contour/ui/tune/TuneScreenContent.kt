/*
 * Keeps the model, device controller, sender, editor, actions and two Dp layout values of one
 * TuneScreen call so the whole screen can be composed again from them.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.unit.Dp

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

// Re-runs TuneScreen with the captured arguments when its scope recomposes.
class TuneScreenContent(private val model: AppModel,
    private val controller: DeviceController, private val sender: Sender,
    private val editor: DacEditor, private val actions: TuneActions,
    private val pagePadding: Dp, private val spacing: Dp,
    private val changed: Int) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, `$changed`: Int) {
        // Flags are the captured changed value with its low bit set, run through
        // updateChangedFlags; the invoke argument is ignored.
        TuneScreen(model, controller,
            sender, editor,
            actions, pagePadding, spacing,
            composer,
            Updater.updateChangedFlags(changed or 1))
    }
}
