/*
 * Compose content lambda that calls SettingRow again with the captured setting, selection and
 * display state, row index, six callbacks and modifier.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.native_.DacSetting

internal class SettingRowContent(
    private val setting: DacSetting,
    private val selected: Int?,
    private val shown: Shown,
    private val isSelected: Boolean,
    private val isEnabled: Boolean,
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val onPreview: (Int) -> Unit,
    private val onLocked: () -> Unit,
    private val onEdit: (Int) -> Unit,
    private val onReset: () -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
) : Function2<GapComposer, Int, Unit> {
    /**
     * The caller's changed value is dropped and updateChangedFlags(1) is sent in its place; the
     * other arguments pass through in declaration order.
     */
    override fun invoke(composer: GapComposer, changed: Int) { SettingRow(setting, selected, shown, isSelected, isEnabled, index, onSelect, onPreview, onLocked, onEdit, onReset, onDismiss, modifier, composer, Updater.updateChangedFlags(1)) }
}
