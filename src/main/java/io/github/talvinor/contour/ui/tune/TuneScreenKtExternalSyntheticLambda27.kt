/*
 * Captures everything TuneControls needs and calls it when used as a composable body taking a
 * composer and flags. When shouldExecute says no work is needed, it skips the group instead.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

class TuneScreenKtExternalSyntheticLambda27(
    val model: AppModel,
    val profile: Profile,
    val controller: DeviceController,
    val sender: Sender,
    val editor: DacEditor,
    val actions: TuneActions,
    val flag: Boolean,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val composer = composerArg as GapComposer
        val flags = flagsArg as Int
        if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
            // ORs DacEditor's stability value, shifted left by 12 bits, into a fixed base, so both
            // reach TuneControls as one changed-flags int.
            val changed = 0x1208 or (DacEditor.`$stable` shl 12)
            TuneScreenKt.TuneControls(model, profile, controller, sender, editor, actions, flag, composer, changed)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
