package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController

/**
 * Composes [ContourApp] with the captured state and callbacks.
 */
internal class ContourAppContent(
    private val model: AppModel,
    private val controller: DeviceController,
    private val sender: Sender,
    private val editor: DacEditor,
    private val initialPage: Int,
    private val sheet: Sheet?,
    private val onBack: () -> Unit,
    private val incoming: Incoming,
    private val onSettings: () -> Unit,
    private val onAction: (Int, Int) -> Unit,
    private val onLoad: () -> Unit,
    private val onSave: () -> Unit,
) {
  /**
   * Values are fixed when the instance is built; recomposing this reuses them, so new values need
   * a new instance.
   */
  @Composable
  fun Content() {
    // Every captured value is forwarded under the same name. A new ContourApp parameter needs a
    // constructor field and a line here.
    ContourApp(
        model = model,
        controller = controller,
        sender = sender,
        editor = editor,
        initialPage = initialPage,
        sheet = sheet,
        onBack = onBack,
        incoming = incoming,
        onSettings = onSettings,
        onAction = onAction,
        onLoad = onLoad,
        onSave = onSave,
    )
  }
}
