/*
 * Restart lambda for SlotRow: holds the arguments of one call and replays them, with the composer
 * it is handed, whenever that call's scope recomposes.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.usb.DeviceController

class SlotRowContent(private val controller: DeviceController,
    private val profile: Profile?,
    private val sender: Sender, private val editor: DacEditor,
    private val selected: Boolean, private val modifier: Modifier,
    private val changed: Int) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, `$changed`: Int) {
        // Flags come from the captured changed value with its low bit set; the incoming changed
        // value is unused.
        SlotRow(controller, profile,
            sender, editor,
            selected, modifier,
            composer,
            Updater.updateChangedFlags(changed or 1))
    }
}
