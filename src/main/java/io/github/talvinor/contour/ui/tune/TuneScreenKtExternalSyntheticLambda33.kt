/*
 * Calls RenameSlotDialog with the captured name, label, slot byte and callbacks, passing a fixed
 * value through updateChangedFlags. It ignores the incoming flags argument.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class TuneScreenKtExternalSyntheticLambda33(
    val name: String,
    val label: String,
    slotIndex: Int,
    val onDismiss: () -> Unit,
    val onConfirm: (String) -> Unit,
    changed: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * Narrowed to a byte the same way as in the slot text field.
     */
    val slot: Byte = slotIndex.toByte()

    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val composer = composerArg as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(3073)
        TuneScreenKt.RenameSlotDialog(name, label, slot, onDismiss, onConfirm, composer, updateChangedFlags)
    }
}
