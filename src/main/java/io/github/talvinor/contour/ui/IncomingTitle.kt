/*
 * Shows a title in the `rowName` style, using the standard incoming title while `running` is true
 * and the cannot-variant string otherwise.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.R

/** The incoming dialog's title, chosen by [running]. */
internal class IncomingTitle(
    private val running: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(if (running) R.string.incoming_title else R.string.incoming_title_cannot),
            style = Type.rowName,
        )
    }
}
