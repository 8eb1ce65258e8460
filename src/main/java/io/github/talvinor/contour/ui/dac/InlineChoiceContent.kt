/*
 * Compose content lambda that calls InlineChoice again with the captured setting, selection and
 * enabled state, select and clear callbacks and modifier.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.native_.DacSetting

internal class InlineChoiceContent(
    private val setting: DacSetting,
    private val selected: Int?,
    private val isSelected: Boolean,
    private val isEnabled: Boolean,
    private val onSelect: (Int) -> Unit,
    private val onClear: () -> Unit,
    private val modifier: Modifier,
) : Function2<GapComposer, Int, Unit> {
    /**
     * changed is ignored; updateChangedFlags(1) is passed every time, so the flags sent on do not
     * depend on what the caller passed.
     */
    override fun invoke(composer: GapComposer, changed: Int) { InlineChoice(setting, selected, isSelected, isEnabled, onSelect, onClear, modifier, composer, Updater.updateChangedFlags(1)) }
}
