/*
 * Compose content lambda that calls DacScreen again with the captured controller, start and end
 * values and change callback.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import io.github.talvinor.contour.usb.DeviceController

internal class DacScreenContent(
    private val controller: DeviceController,
    private val startValue: Float,
    private val endValue: Float,
    private val onChange: (Any?) -> Unit,
) : Function2<GapComposer, Int, Unit> {
    /**
     * The incoming changed flags are not forwarded; updateChangedFlags(9) is passed each time.
     */
    override fun invoke(composer: GapComposer, changed: Int) { DacScreen(controller, startValue, endValue, onChange, composer, Updater.updateChangedFlags(9)) }
}
