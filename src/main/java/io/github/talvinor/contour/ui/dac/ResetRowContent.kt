/*
 * Compose content lambda that calls ResetRow again with the captured dirty, default and show
 * flags, reset callback and modifier.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

internal class ResetRowContent(
    private val isDirty: Boolean,
    private val isDefault: Boolean,
    private val showReset: Boolean,
    private val onReset: () -> Unit,
    private val modifier: Modifier,
) : Function2<GapComposer, Int, Unit> {
    /**
     * changed is not forwarded; updateChangedFlags(1) is passed on each call.
     */
    override fun invoke(composer: GapComposer, changed: Int) { ResetRow(isDirty, isDefault, showReset, onReset, modifier, composer, Updater.updateChangedFlags(1)) }
}
