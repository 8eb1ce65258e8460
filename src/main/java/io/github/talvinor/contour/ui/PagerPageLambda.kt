package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs

internal class PagerPageLambda(
    private val function: (Int) -> Any?,
    private val state: PagerState,
    private val kind: Byte
) : () -> Any? {
    /**
     * Defaults kind to 2, the at-rest mode below.
     */
    constructor(state: PagerState, function: (Int) -> Any?) : this(function, state, 2)

    override fun invoke(): Any? {
        return when (kind) {
            // kind 0: the value for the settled page.
            0.toByte() -> function(state.settledPage)
            // kind 1: true while the target page maps to a different value than the settled page.
            1.toByte() -> function(state.targetPage) != function(state.settledPage)
            // The current page only once the pager has come to rest on it, else null
            else -> state.currentPage.takeIf { it == state.targetPage && abs(state.currentPageOffsetFraction) < 0.03f }?.let { function(it) }
        }
    }
}
