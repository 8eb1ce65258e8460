package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the page coroutine for [page] in [scope] each time it is called; [kind] picks which of
 * its two variants runs.
 */
internal class ContourAppEffect(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val page: Int,
    private val pagerState: DefaultPagerState,
    private val kind: Int,
) : (Boolean) -> Unit {
  /**
   * The Boolean argument is ignored. Each call launches a new coroutine, so rapid calls can
   * overlap. Kind 0 passes 1 and any other kind passes 0.
   */
  override fun invoke(value: Boolean) {
    when (kind) {
      0 -> scope.launch { contourAppBlock(state, page, pagerState, 1) }
      else -> scope.launch { contourAppBlock(state, page, pagerState, 0) }
    }
  }
}
