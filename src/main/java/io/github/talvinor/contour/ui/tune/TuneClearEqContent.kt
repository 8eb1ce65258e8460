/*
 * Holds the cleared, busy and onClear values and draws a ClearEqButton from them when Content is
 * composed.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

private class TuneClearEqContent(
    private val cleared: Boolean, private val busy: Boolean, private val onClear: () -> Unit,
) {
    @Composable
    fun Content() {
        ClearEqButton(
            cleared,
            busy,
            onClear
        )
    }
}
