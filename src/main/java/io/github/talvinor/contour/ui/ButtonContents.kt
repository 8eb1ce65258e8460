/*
 * Wraps LabButton, ChoiceWell and FootButtonRow calls in composable lambdas that capture the label
 * and click handler, so they can be passed as slot content.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.ui.library.FootButtonRow

internal fun labButtonContent(text: String, onClick: () -> Unit): @Composable () -> Unit = {
    LabButton(text, onClick)
}

internal fun choiceWellContent(text: String, onClick: () -> Unit): @Composable () -> Unit = {
    ChoiceWell(text, onClick)
}

internal fun footButtonRowContent(text: String, onClick: () -> Unit): @Composable () -> Unit = {
    FootButtonRow(text, onClick)
}
