package io.github.talvinor.contour.usb

import android.util.Log

/** The USB log: every line of a DAC conversation goes to logcat under the tag "ContourUsb". */
object UsbLog {
    @JvmStatic
    fun line(text: String) {
        Log.i("ContourUsb", text)
    }

    /** The first [len] bytes of [bytes] (or all of them, when fewer) as spaced hex: "4b 80 09". */
    @JvmStatic
    fun hex(len: Int, bytes: ByteArray): String =
        bytes.take(len).joinToString(" ") { "%02x".format(it) }
}
