/*
 * Suspend helpers for tune-screen coroutines. One waits on a job before running a block, and one
 * brackets a context menu with the node's show and hide callbacks. Another shows a tooltip and
 * then toggles it whenever a visibility flow emits, and the last mirrors a StateFlow into a
 * produceState value, optionally in another context.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.ProduceStateScope
import io.github.talvinor.contour.model.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Waits for [job] to complete, then runs [block] in this scope.
 */
internal suspend fun CoroutineScope.runAfterJob(job: Job, block: suspend CoroutineScope.() -> Unit) {
    // A job that ends by failure or cancellation still lets block run. If the calling coroutine is
    // itself cancelled while joining, join throws and block never runs.
    job.join()
    block()
}

/**
 * Shows [provider]'s context menu for [node], calling the node's show callback
 * before and its hide callback afterwards, also when showing fails.
 */
internal suspend fun showToolbarMenu(
    node: TextContextMenuToolbarHandlerNode,
    provider: TextContextMenuProvider,
) {
    try {
        // onShow is called inside the try, so onHide runs even when onShow itself throws.
        node.onShow?.invoke()
        provider.showTextContextMenu(node)
    } finally {
        node.onHide?.invoke()
    }
}

/**
 * Marks [toolbarVisible] and shows [state]; if the tooltip is still visible afterwards,
 * keeps following [toolbarVisible].
 */
internal suspend fun showTooltipWhileCollecting(
    toolbarVisible: MutableStateFlow<Boolean>,
    state: TooltipState,
) {
    try {
        toolbarVisible.value = true
        state.show(MutatePriority.PreventUserInput)
    } finally {
        if (state.isVisible) {
            // Collecting a StateFlow never completes, so this suspends until the caller is
            // cancelled. Each emission dismisses the tooltip if it is shown or shows it again if
            // not, and collectLatest cancels a show still pending when a new value arrives.
            toolbarVisible.collectLatest { _ ->
                if (state.isVisible) {
                    state.dismiss()
                } else {
                    state.show(MutatePriority.PreventUserInput)
                }
            }
        }
    }
}

internal suspend fun ProduceStateScope<Any>.collectContextValue(
    coroutineContext: CoroutineContext,
    stateFlow: StateFlow<Any>,
) {
    // Both branches collect forever; the empty-context branch only skips the withContext call.
    if (coroutineContext == EmptyCoroutineContext) {
        stateFlow.collect { this@collectContextValue.value = it }
    } else {
        withContext(coroutineContext) {
            stateFlow.collect { this@collectContextValue.value = it }
        }
    }
}
