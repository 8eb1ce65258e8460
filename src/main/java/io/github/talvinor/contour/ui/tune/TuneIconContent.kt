/*
 * Draws a filter type's glyph by passing its type, label and color unchanged to NodeMark.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import io.github.talvinor.contour.core.FilterType

/** The glyph for a filter type. */
@Composable
internal fun FilterIcon(
    type: FilterType,
    label: String,
    color: Color,
) {
    NodeMark(
        type = type,
        label = label,
        color = color,
    )
}
