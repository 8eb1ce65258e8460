/*
 * Draws the filter-type segmented control inside a box with constraints, splitting the width
 * evenly among the entries of list. When selected is true, a raised accent box slides beneath a
 * row of equally weighted labels. The highlight's x position is offsetFraction times one segment
 * width, read from State during composition. Tapping a segment whose type differs from type calls
 * model.setFilter with that segment's filter type. Each label is a string resource id taken from
 * the pair.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.pressStart
import java.util.Locale

/** Content of the filter-type segmented control: an optional sliding highlight sized to one
 * segment, then one tappable, equally weighted label per filter type. */
internal class TypeSegmentsContent(
    private val list: List<Pair<FilterType, Int>>,
    private val selected: Boolean,
    private val shape: RoundedCornerShape,
    private val palette: Palette,
    private val offsetFraction: State<Float>,
    private val type: FilterType,
    private val enabled: Boolean,
    private val haptics: Haptics,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Each segment gets an equal share of the box width. For example, 320dp shared by 4 types
        // gives 80dp per segment.
        val segW = boxScope.maxWidth / list.size
        // Reading the State through the delegate happens during composition, so each change to the
        // fraction recomposes this content. A value of 2.5 with 80dp segments puts the highlight
        // at 200dp, halfway between the third and fourth segments.
        val indicatorOffset by offsetFraction
        // The highlight is emitted before the row, so it is drawn beneath the labels.
        if (selected) {
            Box(
                Modifier
                    .offset(x = segW * indicatorOffset)
                    .width(segW)
                    .fillMaxHeight()
                    .lift(shape, Lift.RAISED)
                    .background(palette.accent, shape),
            )
        }
        // Each label box takes weight 1 with fill, so the segments share the row width equally and
        // match the segW used to place the highlight.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            for ((t, label) in list) {
                // isSel is a key of both remembered lambdas, so they are rebuilt when the
                // selection moves to or from this segment.
                val isSel = t == type
                // Only an unselected segment ticks on press and calls setFilter, so tapping the
                // current type changes nothing. The test tag uses
                // Locale.ROOT so it does not vary with the device locale.
                Box(
                    Modifier
                        .weight(1f, true)
                        .fillMaxHeight()
                        .clip(shape)
                        .pressStart(
                            enabled,
                            remember(isSel, haptics) {
                                { if (!isSel) haptics.tick() }
                            },
                        )
                        .clickable(
                            enabled = enabled,
                            onClick = remember(isSel, model, t) {
                                { if (!isSel) model.setFilter(t) }
                            },
                        )
                        .testTag("type_${t.name.lowercase(Locale.ROOT)}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Accent text only when the selected type is one the device supports.
                    val segText = if (isSel && t in model.protocol.caps.types) palette.onAccent
                        else palette.text
                    // Limiting the label to one line keeps it within the segment's fixed height.
                    Text(text = stringResource(label), color = segText, maxLines = 1, style = Type.segment)
                }
            }
        }
    }
}
