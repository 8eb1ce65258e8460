package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics

/** Long press on a band: select it, then open its sheet once A/B has been left. */
internal fun selectBandAction(
    haptics: Haptics,
    model: AppModel,
    band: Int,
    sender: Sender,
    sheet: MutableState<Int?>,
): () -> Unit = {
    haptics.longPress()
    model.selectedBand = band
    model.scheduleState()
    sender.leaveAb { sheet.value = band }
}
