package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Bumps the nudge counter a few times while the list is idle and no row is open.
private class LibraryScreenNudgeEffect(
    private val visible: Boolean,
    private val hintId: String?,
    private val reorderNow: State<Boolean>,
    private val listState: LazyListState,
    private val openId: MutableState<String?>,
    private val nudge: MutableIntState
) {
    suspend fun invoke(scope: CoroutineScope) {
        // A hidden screen or no hint row means there is nothing to nudge.
        if (!visible || hintId == null) return
        delay(900)
        // Checks run at 0.9s, 6.9s and 12.9s; a busy check is skipped, not retried, so there are
        // at most three bumps.
        repeat(3) {
            val readyToNudge = openId.value == null && !reorderNow.value && !listState.isScrollInProgress
            if (readyToNudge) nudge.intValue = nudge.intValue + 1
            delay(6_000)
        }
    }
}

/** The library's swipe hint while [visible]: counts [nudge] up for the row [hintId] to hop. */
internal suspend fun libraryScreenNudge(
    visible: Boolean,
    hintId: String?,
    reorderNow: State<Boolean>,
    listState: LazyListState,
    openId: MutableState<String?>,
    nudge: MutableIntState,
    scope: CoroutineScope,
) = LibraryScreenNudgeEffect(visible, hintId, reorderNow, listState, openId, nudge).invoke(scope)
