package io.github.talvinor.contour.usb

import kotlin.text.Regex

// nativePattern holds either the Steps to tick or a slot number.
class RegexProbe(private val regex: Regex, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? =
        when (kind.toInt()) {
            // Kind 0 and unlisted kinds tick the Steps. A null nativePattern skips the tick.
            0 -> {
                (regex.nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
            // Kinds 1 and 2 return the slot number, or null.
            1 -> regex.nativePattern as Int?
            2 -> regex.nativePattern as Int?
            else -> {
                (regex.nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
        }
}
