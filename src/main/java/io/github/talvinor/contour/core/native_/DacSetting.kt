package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Proven

/**
 * One setting control on the DAC: how it is shown (options, range, unit, section),
 * how it is read and written, and how trustworthy that mapping is (evidence).
 */
data class DacSetting(
    @JvmField val id: String,
    val label: String,
    @JvmField
    val kind: SettingKind,
    val evidence: EvidenceRank,
    val options: List<String> = emptyList(),
    val shortOptions: List<String> = emptyList(),
    val min: Int = 0, val max: Int = 0,
    val step: Int = 1,
    val unit: String = "",
    val group: Int = 0,
    val section: String? = null,
    val readCommand: Int? = null,
    val read: SettingRead?,
    val writeCommand: Int? = null,
    val writeVerified: Boolean = false,
    val maxRule: MaxRule? = null,
    /** Factor between wire value and displayed value; must be at least 1 for LEVEL. */
    val scale: Int = 1,
    /** Optional override for rendering a value as text. */
    val valueText: ((Int) -> String)? = null,
    val reconnectsAfterWrite: Boolean = false,
    val inlineChoice: Boolean = false,
) {
    /** Maxima applied to the volume-steps setting. */
    class MaxRule(val maxima: List<Int>) {
        /**
         * MaxRule is a plain class, so equality is defined here and compares only the maxima list.
         */
        override fun equals(other: Any?) = this === other || (other is MaxRule && maxima == other.maxima)
        /**
         * Depends only on maxima, so equal rules always hash alike.
         */
        override fun hashCode() = maxima.hashCode() - 256261172
        override fun toString() = "MaxRule(settingId=volume-steps, maxima=$maxima)"
    }

    // Validates names, command bytes (0x21 is never allowed) and the constraints of each kind.
    init {
        require(id.isNotBlank() && label.isNotBlank())
        // Only FiioGet reads carry a command byte to check; other read kinds and a null read pass.
        require(read !is SettingRead.FiioGet ||
                (read.command in 0..0xFF && read.command.toInt() != 0x21)) { "$id: bad read command" }
        writeCommand?.let {
            require(it in 0..0xFF && it != 0x21) { "$id: 0x21 is RESET_TO_FACTORY" }
        }
        when (kind) {
            SettingKind.TOGGLE -> require(options.size == 2)
            // Short labels are optional, but when present there must be exactly one per option.
            SettingKind.CHOICE -> require(options.size in 2..8 &&
                    (shortOptions.isEmpty() || shortOptions.size == options.size))
            SettingKind.LEVEL -> require(step > 0 && min < max && scale >= 1)
            // A balance spans -max..max, so its min and step are not checked here; only a positive
            // max is required.
            SettingKind.BALANCE -> require(max > 0)
        }
    }

    /** Writable when a write command exists, is not listed as read-only, and Proven allows it. */
    val writeEnabled: Boolean get() =
        writeCommand != null && writeCommand !in DacWrite.READ_ONLY && Proven.on(writeVerified)
}
