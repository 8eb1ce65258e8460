/*
 * Reads the row offset from a float state on each call, negated for kind 0 and unchanged
 * otherwise.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState

internal class RowOffsetSource(
    private val state: ParcelableSnapshotMutableFloatState,
    private val kind: Int,
) : () -> Float {
    override fun invoke(): Float {
        return when (kind) {
            0 -> -state.floatValue
            else -> state.floatValue
        }
    }
}
