/*
 * Calls TuneControls with its captured arguments every time it is invoked. It has no skip check
 * and ignores the incoming flags argument.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

class TuneScreenKtExternalSyntheticLambda38(
    val model: AppModel,
    val profile: Profile,
    val controller: DeviceController,
    val sender: Sender,
    val editor: DacEditor,
    val actions: TuneActions,
    val flag: Boolean,
    val changed: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val composer = composerArg as GapComposer
        // Forces bit 0 on in the stored changed value before updateChangedFlags adjusts it. For
        // example, a stored 0x1208 becomes 0x1209.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        TuneScreenKt.TuneControls(model, profile, controller, sender, editor, actions, flag, composer, updateChangedFlags)
    }
}
