/*
 * Shows a string in one of several title styles, chosen by i.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.talvinor.contour.R
import io.github.talvinor.contour.ui.sheets.SheetTitle

/** Draws [s] as plain text, as a sheet title (1) or inside the rename title (3 and up). */
@Composable
fun DebugScreenLambda49(
    s: String,
    i: Int = 1,
) {
    // Cases 0 and 2 both render plain text, and negative values also fall to the rename branch.
    when (i) {
        0 -> Text(s)
        1 -> SheetTitle(s)
        2 -> Text(s)
        else -> Text(stringResource(R.string.tune_rename_title, s), style = Type.rowName)
    }
}
