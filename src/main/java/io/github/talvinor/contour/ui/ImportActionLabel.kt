/*
 * Composable row-slot label for an action button, showing the incoming-import string when built
 * with incoming true and the OK string otherwise, in accent colour and segment style.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.R

internal class ImportActionLabel(private val incoming: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope
    ) {
        Text(
            text = stringResource(if (incoming) R.string.incoming_import else R.string.action_ok),
            color = pal.accent,
            style = Type.segment
        )
    }
}
