/*
 * Animates the pager to wherever the page value to sits in pagesNow, doing nothing if it is
 * absent.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

private class PagerScrollAction(
    private val pagesNow: State<List<Int>>,
    private val to: Int,
    private val pager: PagerState
) {
    suspend fun scroll() {
        pagesNow.value.indexOf(to).takeIf { it >= 0 }?.let { pager.animateScrollToPage(it) }
    }
}
