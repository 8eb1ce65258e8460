/*
 * Fills the available space with a BoxWithConstraints and hands all of its stored values to
 * TuneScreenBodyContent, whose Content draws the screen body inside that box. The wrapper adds no
 * logic of its own, and its fields pass through unchanged and in the same order.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.usb.DeviceController

private class TuneScreenBody(
    private val offsetFraction: Float,
    private val model: AppModel,
    private val profile: Profile,
    private val sender: Sender,
    private val actions: TuneActions,
    private val showUserLabels: Boolean,
    private val flag: Boolean,
    private val controller: DeviceController,
    private val editor: DacEditor,
) {
    @Composable
    fun Content() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A new TuneScreenBodyContent is built on each recomposition, and with(...) puts it in
            // scope so that its Content is called inside this box.
            with(
                TuneScreenBodyContent(
                    offsetFraction,
                    model,
                    profile,
                    sender,
                    actions,
                    showUserLabels,
                    flag,
                    controller,
                    editor
                )
            ) {
                Content()
            }
        }
    }
}
