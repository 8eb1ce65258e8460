package io.github.talvinor.contour.ui.dac

import android.content.Context
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.SettingKind

/** What the DAC page runs once a setting write it started has come back. */
typealias DacScreenLambda = () -> Unit

/**
 * A [setting]'s wire [value] as the DAC page shows it: the setting's own text where it has one,
 * the option a toggle or choice names, or else the number over its scale with its unit.
 */
fun format(context: Context, setting: DacSetting, value: Int): String =
    setting.valueText?.invoke(value)
        ?: setting.options.getOrNull(value)?.takeIf { setting.kind == SettingKind.TOGGLE || setting.kind == SettingKind.CHOICE }
        ?: ((if (setting.scale == 1) "$value" else "${value.toDouble() / setting.scale}") +
            (if (setting.unit.isEmpty()) "" else " ${setting.unit}"))
