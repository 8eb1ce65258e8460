/*
 * Fills a row with a colour lerped from fillColor to toColor by fx.lifted and, if drawLine is set,
 * adds a divider with alpha 1 minus apart; with no fx it uses fillColor and a fully opaque line.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

internal class RowBackgroundDraw(
    private val fx: RowFx?,
    private val fillColor: Color,
    private val toColor: Color,
    private val drawLine: Boolean,
    private val lineColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val color = if (fx != null) lerp(fillColor, toColor, fx.lifted) else fillColor
        val plain = 1f - (fx?.apart ?: 0f)
        scope.drawRect(color = color)
        // Bottom divider fades out as the row moves apart.
        if (drawLine && plain > 0f) {
            // The 1 dp stroke is centred 0.5 dp above the bottom, so at density 2 on a 100 px row
            // it spans 98 to 100 px.
            val inset = scope.size.height - with(scope) { 0.5.dp.toPx() }
            scope.drawLine(
                color = lineColor,
                start = Offset(0f, inset),
                end = Offset(scope.size.width, inset),
                strokeWidth = with(scope) { 1.dp.toPx() },
                alpha = plain)
        }
    }
}
