package io.github.talvinor.contour.usb

import android.content.Context
import android.content.SharedPreferences

/** The stores [DeviceController] keeps between sessions, in [context]'s storage. */
class SessionPrefs(val context: Context) {
    /** Which profile each DAC slot was last linked to. */
    val links: SharedPreferences = context.getSharedPreferences("dac_links", Context.MODE_PRIVATE)
}
