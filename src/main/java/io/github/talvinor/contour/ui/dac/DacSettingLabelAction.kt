/*
 * Action that runs the setting's label through format and hands the result to onResult on each
 * invoke.
 */
package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.core.native_.DacSetting

internal class DacSettingLabelAction(
    private val onResult: (Any?) -> Unit,
    private val format: (Any?) -> Any?,
    private val setting: DacSetting,
) : Function0<Unit> {
    override fun invoke() = onResult(format(setting.label))
}
