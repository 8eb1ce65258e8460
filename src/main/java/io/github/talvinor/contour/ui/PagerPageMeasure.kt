package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

// Measures the page-bar indicator one page wide and full height, and places it at the pager's
// current swipe position.
internal class PagerPageMeasure(
    private val pageCount: Int,
    private val state: PagerState,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Integer division: 1000 px over 3 pages gives 333 px, leaving 1 px unused at the end. A
        // pageCount of 0 throws ArithmeticException.
        val pageWidth = constraints.maxWidth / pageCount
        val pillWidth = pageWidth
        val pillHeight = constraints.maxHeight
        val placeable = measurable.measure(Constraints.fixed(pillWidth, pillHeight))
        return scope.layout(constraints.maxWidth, constraints.maxHeight) {
            // Follows the swipe, clamped between the first and the last page.
            val base = state.currentPage.toFloat()
            // With 3 pages, page 2 dragged +0.4 gives 2.4, clamped to 2, so 666 px. Reading pager
            // state inside the placement block re-runs only placement while swiping.
            val pageOffset =
                (base + state.currentPageOffsetFraction)
                    .coerceIn(0f, (pageCount - 1).toFloat()) * pageWidth
            placeable.placeRelative(pageOffset.roundToInt(), 0)
        }
    }
}
