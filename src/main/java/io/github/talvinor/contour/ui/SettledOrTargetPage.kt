/*
 * Maps a pager page through function on each call: kind 0 reads the page being scrolled toward,
 * any other kind the last settled page.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState

internal class SettledOrTargetPage(
    private val function: (Int) -> Int,
    private val state: PagerState,
    private val kind: Byte
) : () -> Int? {
    override fun invoke(): Int? {
        return when (kind) {
            0.toByte() -> function(state.targetPage)
            else -> function(state.settledPage)
        }
    }
}
