/*
 * Captures text, an optional icon, a colour and a modifier so PageHalf can be passed as a
 * parameterless composable lambda that forwards them unchanged.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class PageHalfContent(
    private val text: String,
    private val icon: ImageVector?,
    private val color: Color,
    private val modifier: Modifier
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PageHalf(text, icon, color, modifier)
    }
}
