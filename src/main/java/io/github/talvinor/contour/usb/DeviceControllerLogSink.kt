package io.github.talvinor.contour.usb

import java.io.File

// Writes a line to the USB log and appends it to the file, if any.
class DeviceControllerLogSink(
    controller: DeviceController,
    private val file: File?,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        when (classId.toInt()) {
            1 -> {
                val text = o as String
                // Append failures are swallowed, so logging never throws, and UsbLog still gets
                // the line.
                UsbLog.line(text); file?.let { runCatching { it.appendText("$text\n") } }
                return Unit
            }
            else -> {
                // Same behaviour as classId 1.
                val text = o as String
                UsbLog.line(text); file?.let { runCatching { it.appendText("$text\n") } }
                return Unit
            }
        }
    }
}
