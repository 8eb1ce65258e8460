/*
 * Turns each page value emitted by a flow into an animated pager scroll, clearing
 * model.pageRequest first and launching the scroll in scope through sender.leaveAb.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PageRequestCollector(
    private val model: AppModel,
    private val sender: Sender,
    private val scope: CoroutineScope,
    private val pagesNow: MutableState<List<Int>>,
    private val pager: PagerState
) : FlowCollector<Int> {
    override suspend fun emit(
        value: Int
    ) {
        model.pageRequest = null
        // The value is looked up in pagesNow, so one missing from the list (index -1) gives no
        // scroll.
        sender.leaveAb { scope.launch { pagesNow.value.indexOf(value).takeIf { it >= 0 }?.let { pager.animateScrollToPage(it) } } }
    }
}
