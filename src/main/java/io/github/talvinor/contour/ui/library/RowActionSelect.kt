/*
 * Runs a chosen row action after resetting the row: it calls whatever side callback onSide holds
 * at that moment with NONE, zeroes the float state, then runs the item, and both kinds take the
 * same steps.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState

internal class RowActionSelect(
    private val onSide: MutableState<(Side) -> Unit>,
    private val floatState: ParcelableSnapshotMutableFloatState,
    private val kind: Int,
) : (RowAction) -> Unit {
    override fun invoke(rowAction: RowAction) {
        val item = rowAction
        val state = floatState
        val onSide = onSide
        when (kind) {
            0 -> {
                onSide.value(Side.NONE)
                state.floatValue = 0f
                item.run()
            }
            else -> {
                onSide.value(Side.NONE)
                state.floatValue = 0f
                item.run()
            }
        }
    }
}
