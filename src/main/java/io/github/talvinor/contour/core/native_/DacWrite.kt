package io.github.talvinor.contour.core.native_

object DacWrite {

    /** Commands that are never sent to the DAC. */
    val NEVER_SEND = ProbePlan.FIIO_FORBIDDEN

    // Read, never written: switching the USB audio mode re-enumerates the DAC.
    val READ_ONLY = setOf(32)

    /** The write command of [setting], after checking that it is a byte, not
     *  forbidden, not read-only and listed with the same id in [config]. */
    fun checkSetting(config: FiioConfig, setting: DacSetting): Int {
        val label = setting.label
        val cmd = setting.writeCommand ?: error("$label has no write command")
        require(cmd in 0..255) { "$label: bad command $cmd" }
        // Never-send is checked before read-only, so a command on both lists reports never-send.
        if (cmd in NEVER_SEND) {
            error("0x%02x is on the never-send list".format(cmd))
        }
        if (cmd in READ_ONLY) {
            error("$label (0x%02x) is read-only: switching it re-enumerates the DAC".format(cmd))
        }
        // Both id and command must match one entry, so a listed id with a different command is
        // rejected.
        if (config.settings.none { s ->
                s.id == setting.id && s.writeCommand == cmd
            }) {
            error("$label (0x%02x) is not in the ${config.productName} list".format(cmd))
        }
        return cmd
    }

    /** Checks that [value] is valid for the kind of [setting]. */
    fun checkValue(setting: DacSetting, value: Int) {
        val options = setting.options
        val min = setting.min
        val label = setting.label
        when (setting.kind) {
            // a select writes the option index itself
            SettingKind.TOGGLE, SettingKind.CHOICE -> {
                // A setting with no options rejects every value.
                require(value in options.indices) { "$label: $value is not an option (0..${options.lastIndex})"
                }
            }
            SettingKind.LEVEL -> require(value in min..hardMax(setting)) { "$label: $value is outside $min..${hardMax(setting)}"
                }
            SettingKind.BALANCE -> {
                val max = setting.max
                // The range is symmetric around zero, e.g. max 12 allows -12..12, and min is not
                // used.
                require(value in -max..max) { "$label: $value is outside -$max..$max" }
            }
        }
    }

    /** The level ceiling a write may reach: the nominal max, or the largest
     *  of the setting's maxima when that is higher. */
    fun hardMax(setting: DacSetting): Int {
        val max = setting.max
        val maxRule = setting.maxRule
        // With no maxRule or empty maxima this falls back to max. maxOf keeps max when the maxima
        // are lower. Volume with maxima 60 and 120 allows up to 120.
        val hard = maxRule?.maxima?.maxOrNull() ?: max
        return maxOf(max, hard)
    }
}
