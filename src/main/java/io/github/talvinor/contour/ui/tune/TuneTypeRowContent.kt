/*
 * Draws a segmented row of filter types in which the selected cell widens to fit its icon and
 * label, while the other cells show only their icon. The selected cell's weight comes from the
 * measured label width. Every cell's weight is animated toward its target, and the same animated
 * weights place both the cells and a raised highlight behind them. The highlight follows the
 * fractional position in state, so it can rest between two cells, and it is drawn only for a type
 * the protocol supports.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.pressStart
import io.github.talvinor.contour.ui.lift
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

@Composable
private fun BoxWithConstraintsScope.TuneTypeRowContent(
    list: List<Pair<FilterType, Int>>,
    selectedIndex: Int,
    density: Density,
    model: AppModel,
    type: FilterType,
    shape: RoundedCornerShape,
    palette: Palette,
    measurer: TextMeasurer,
    state: State<Float>,
    enabled: Boolean,
    haptics: Haptics,
) {
    val maxWidth = this.maxWidth
    // Label of the cell at selectedIndex. An index outside the list gives an empty string, which
    // measures to zero width.
    val labelText = list.getOrNull(selectedIndex)?.second?.let { stringResource(it) }.orEmpty()
    val textStyle = Type.segment
    // Weight the selected cell needs so that its icon and label fit next to the other cells.
    val floatValue =
        remember(labelText, maxWidth, density, list.size) {
            val textWidth =
                density.run {
                    measurer.measure(labelText, style = textStyle).size.width.toDp()
                }
            val cellWidth = TYPE_ICON_W + TYPE_ICON_GAP + textWidth
            val cellPadded = cellWidth + (TYPE_CELL_PAD * 2f)
            val free = maxWidth - cellPadded
            val minFree = if (free < 1.dp) 1.dp else free
            max(2.3f, (list.size - 1) * cellPadded.value / minFree.value)
        }
    val typeWeights =
        list.mapIndexed { index, _ ->
            val target = if (index == selectedIndex) floatValue else 1f
            animateFloatAsState(target, label = "typeWeight$index").value
        }
    // This is Dp per weight unit. For example, weights 2.3, 1 and 1 over 430dp give 100dp per
    // unit, so the cells are 230, 100 and 100dp wide.
    val totalWeight = maxWidth / typeWeights.sum()
    // The integer part of state picks the cell. When state is past the last cell, position and
    // nextPosition are equal, so the highlight stays on the last cell.
    val position = state.value.toInt().coerceIn(0, list.lastIndex)
    val nextPosition = min(position + 1, list.lastIndex)
    val fraction = (state.value - position).coerceIn(0f, 1f)
    if (type in model.protocol.caps.types) {
        // Highlight slides between the current and the next cell.
        val start = typeWeights.take(position).sum() * totalWeight
        val end = typeWeights.take(nextPosition).sum() * totalWeight
        // With the weights above and state 0.5, start is 0 and end is 230dp, so the offset is
        // 115dp. The width is 230 + (1 - 2.3) * 100 * 0.5 = 165dp.
        val width = typeWeights[position] * totalWeight
        val widthTo = typeWeights[nextPosition] - typeWeights[position]
        Box(
            Modifier.offset((end - start) * fraction + start)
                .width(widthTo * totalWeight * fraction + width)
                .fillMaxHeight()
                .lift(shape, Lift.RAISED)
                .background(palette.accent, shape),
        )
    }
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        list.forEachIndexed { index, pair ->
            val first = pair.first
            val labelRes = pair.second
            val selected = first == type
            val alphaTarget = if (selected) 1f else 0f
            val labelAlpha =
                animateFloatAsState(alphaTarget, label = "typeLabel$index").value
            val textColor =
                if (selected && first in model.protocol.caps.types) {
                    palette.onAccent
                } else {
                    palette.text
                }
            // Row weights must be positive, so the animated value is floored at 0.01.
            val weight = typeWeights[index].coerceAtLeast(0.01f)
            // Press and click work only when the row is enabled and this type is supported.
            val style = enabled && first in model.protocol.caps.types
            // The haptic tick on press and the selection on click are both skipped for the cell
            // that is already selected.
            val onClick =
                remember(selected, haptics) {
                    { if (!selected) haptics.tick() }
                }
            val onClick2 =
                remember(selected, model, first) {
                    { if (!selected) model.setFilter(first) }
                }
            // The test tag is lowercased with Locale.ROOT, so it does not change with the device
            // language.
            Box(
                Modifier.weight(weight)
                    .fillMaxHeight()
                    .clip(shape)
                    .pressStart(style, onClick)
                    .clickable(enabled = style, onClick = onClick2)
                    .testTag("type_${first.name.lowercase(Locale.ROOT)}"),
                contentAlignment = Alignment.Center,
            ) {
                Row(Modifier.wrapContentWidth(), verticalAlignment = Alignment.CenterVertically) {
                    FilterIcon(first, stringResource(labelRes), textColor)
                    // The gap and label are composed only while their alpha is above zero, so they
                    // fade in when a cell is selected.
                    if (labelAlpha > 0f) {
                        Spacer(Modifier.width(TYPE_ICON_GAP))
                        Text(
                            text = stringResource(labelRes),
                            modifier = Modifier.alpha(labelAlpha),
                            style = Type.segment,
                            color = textColor,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
