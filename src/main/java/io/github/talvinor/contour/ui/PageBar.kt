/*
 * Draws a page selector bound to a PagerState: a sunken track, a pill whose size and place come
 * from PagerPageMeasure given the page count and the pager state, and a row of equal segments over
 * it. The pill is composed before the row, so the titles are drawn on top of it. Each segment's
 * colour and selected semantics follow state.currentPage. A completed tap only reports its index
 * through onSelect and never scrolls the pager here. PageHalf lays out one title with an optional
 * icon before it.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.pressStart

/**
 * The page bar: a sunken track holding a raised pill that follows the pager, and one segment a
 * page. Pressing a segment other than the current page ticks; tapping one reports its index.
 */
@Composable
fun PageBar(state: PagerState, titles: List<String>, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The palette and haptics are read once per composition so the press handler below can capture
    // them.
    val palette = pal
    val haptics = LocalHaptics.current
    val shape = RoundedCornerShape(16.dp)
    val pillShape = RoundedCornerShape(12.dp)
    // Clipping comes before the background and sink, so the track colour and its inner shadow stay
    // inside the 16 dp corners. The 4 dp padding insets both the pill and the segments from the
    // track's edge.
    Box(
        modifier.fillMaxWidth().height(48.dp).clip(shape).background(palette.track, RectangleShape).sink(shape)
            .padding(4.dp).testTag("page_bar"),
    ) {
        // Measured one page wide and placed where the pager is, so the pill slides with a swipe.
        Box(
            Modifier.fillMaxSize().layout(PagerPageMeasure(titles.size, state))
                .lift(pillShape, Lift.RAISED).background(palette.accent, pillShape),
        )
        // Composed after the pill, so the segment titles sit above it.
        Row(Modifier.fillMaxSize()) {
            // Every title gets a segment of equal weight, so with two pages each segment takes
            // half of the inner width.
            titles.forEachIndexed { index, title ->
                val current = state.currentPage == index
                // Each segment is clipped to the pill's shape. pressStart runs on touch down,
                // before clickable sees a completed tap. The action it builds is given this
                // segment's index, the page current at press time and the haptics.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(pillShape)
                        .pressStart { ContourAppAction(index, state.currentPage, haptics).invoke() }
                        .clickable { onSelect(index) }
                        .semantics {
                            // The Tab role with selected set from current lets accessibility
                            // services announce which page segment is chosen.
                            role = Role.Tab
                            selected = current
                        }
                        .testTag("page_$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is passed as null, so page bar titles show text only. The colour
                    // turns to onAccent on the current page's segment, where the pill sits under
                    // it.
                    PageHalfContent(title, null, if (current) palette.onAccent else palette.text, Modifier)()
                }
            }
        }
    }
}

/** A page's title in [color], after its [icon] when it has one. */
@Composable
fun PageHalf(text: String, icon: ImageVector?, color: Color, modifier: Modifier = Modifier) {
    // Centred both ways, so a title sits in the middle of its segment with or without an icon.
    Row(modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // With no icon, neither the icon nor its 6 dp spacer is laid out, so the text is centred
        // on its own.
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp))
        }
        // maxLines = 1 keeps a long title from wrapping and growing taller than its segment.
        Text(text, color = color, maxLines = 1, style = Type.segment)
    }
}
