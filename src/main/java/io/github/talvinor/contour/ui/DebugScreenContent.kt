/*
 * Captures the controller and back handler in a lambda that shows DebugScreen when composed.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.usb.DeviceController

internal fun debugScreenContent(controller: DeviceController, onBack: () -> Unit): @Composable () -> Unit = {
    DebugScreen(controller, onBack)
}
