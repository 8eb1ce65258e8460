/*
 * Renders one tune cell, choosing by kind: 0 draws a HistoryButton and any other value a PmCell,
 * both fed the same icon, texts, enabled state and action.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private class TuneCellContent(
    private val kind: Int,
    private val vector: ImageVector,
    private val label: String,
    private val caption: String,
    private val enabled: Boolean,
    private val action: () -> Unit,
) {
    @Composable
    fun Content() {
        when (kind) {
            0 -> HistoryButton(
                vector,
                label,
                caption,
                enabled,
                action
            )

            else -> PmCell(
                vector,
                label,
                enabled,
                caption,
                action
            )
        }
    }
}
