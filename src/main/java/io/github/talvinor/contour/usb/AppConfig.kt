package io.github.talvinor.contour.usb

import android.content.Context

/**
 * What the app hands [DeviceController] besides the screen's context: [iO] is the context whose
 * storage the controller's stores live in, which outlives any one screen.
 */
class AppConfig(val iO: Context)
