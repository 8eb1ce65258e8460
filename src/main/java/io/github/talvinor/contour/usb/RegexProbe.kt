package io.github.talvinor.contour.usb

import kotlin.text.Regex

// nativePattern holds either the Steps to tick or a slot number.
class RegexProbe(private val nativePattern: Any?, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? =
        when (kind.toInt()) {
            // Kind 0 and unlisted kinds tick the Steps. A null nativePattern skips the tick.
            0 -> {
                (nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
            // Kinds 1 and 2 return the slot number, or null.
            1 -> nativePattern as Int?
            2 -> nativePattern as Int?
            else -> {
                (nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
        }
}
