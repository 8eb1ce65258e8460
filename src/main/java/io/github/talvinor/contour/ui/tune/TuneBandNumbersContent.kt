/*
 * The number row is sized to line up with the band columns: each cell is cellW wide and cells
 * follow band index order. The number shown for band i is i + 1. The selected band's number is
 * bold and in the primary color. When scrolling is on, one effect keeps track of the shared scroll
 * state and moves it the shortest way needed to show the selected cell. Otherwise the row is
 * static and the scroll state goes unused.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions

import kotlin.math.ceil

/**
 * A row of band numbers, one per band column. When [scrolls] is set, the row scrolls so the
 * selected band's number stays in view.
 */
@Composable
internal fun BandNumbers(
    model: AppModel,
    flags: BandFlags,
    actions: TuneActions,
    lockWidth: Boolean,
    cellW: Dp,
    scrolls: Boolean,
    view: Dp,
    modifier: Modifier,
) {
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // The effect runs again when the selection, scroll mode, cell width or viewport width changes.
    // When a key changes, the running coroutine, and any animation in it, is cancelled.
    LaunchedEffect(model.selectedBand, scrolls, cellW, view) {
        if (!scrolls) return@LaunchedEffect
        val selLeft = with(density) { (cellW * model.selectedBand).toPx() }
        // The right edge adds an 8 dp margin past the end of the cell, so the cell does not sit
        // flush against the viewport edge.
        val selRight = with(density) { (cellW * (model.selectedBand + 1) + 8.dp).toPx() }
        val viewPx = with(density) { view.toPx() }
        when {
            // If the cell starts left of the window, scroll so its left edge is at the window's
            // start. Otherwise, if the padded right edge is past the window, scroll so that edge
            // is at the window's end. For example, with cellW 40 dp at density 1, band 5 and view
            // 150 dp, selRight is 248, so the target is ceil(248 − 150) = 98.
            selLeft < scroll.value -> scroll.animateScrollTo(selLeft.toInt())
            selRight > scroll.value + viewPx ->
                scroll.animateScrollTo(ceil(selRight - viewPx).toInt())
        }
    }
    // The row becomes scrollable only when scrolls is set.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(16.dp)
            .then(if (scrolls) Modifier.horizontalScroll(scroll) else Modifier),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Laying out in index order puts cell i's left edge at cellW × i, which matches the
        // offsets computed in the effect.
        for (i in 0 until model.bands.size) {
            Box(modifier = Modifier.width(cellW), contentAlignment = Alignment.Center) {
                Text(
                    text = "${i + 1}",
                    style = if (i == model.selectedBand) {
                        MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    } else {
                        MaterialTheme.typography.labelSmall
                    },
                )
            }
        }
    }
}
