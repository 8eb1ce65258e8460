package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hops the row's swipe offset out and back twice, a full hop and then a smaller
 * one, while [nudging] is held true.
 *
 * Runs only when a nudge is requested, the row is not reordering, no side is
 * open, the offset is at rest and no earlier nudge is still running.
 */
internal fun CoroutineScope.swipeRowNudge(
    nudge: Int,
    reorder: Boolean,
    side: Side,
    offset: MutableFloatState,
    anim: MutableState<Job?>,
    hop: Float,
    nudging: MutableState<Boolean>,
    ) {
    // The first hop animates from 0, so the offset must already be at rest or the row would jump.
    if (nudge != 0 && !reorder && side == Side.NONE && offset.floatValue == 0f) {
        val running = anim.value
        // A finished job is replaced, while a live one makes this call a no-op.
        if (running == null || !running.isActive) {
            anim.value = launch {
                nudging.value = true
                try {
                    // Out fast, spring back, pause, a smaller hop, spring back again.
                    val rise = tween<Float>(170, easing = FastOutSlowInEasing)
                    val oneBounce = spring<Float>(dampingRatio = 0.5f, stiffness = 400f)
                    animate(0f, -hop, animationSpec = rise) { v, _ -> offset.floatValue = v }
                    animate(offset.floatValue, 0f, animationSpec = oneBounce) { v, _ -> offset.floatValue = v }
                    delay(70)
                    // The second hop reaches 55% of the first, so hop = 40 peaks at -22.
                    animate(offset.floatValue, -hop * 0.55f, animationSpec = tween<Float>(140, easing = FastOutSlowInEasing)) { v, _ -> offset.floatValue = v }
                    animate(offset.floatValue, 0f, animationSpec = oneBounce) { v, _ -> offset.floatValue = v }
                } finally {
                    // Runs on cancellation too, so nudging never stays stuck true.
                    nudging.value = false
                }
            }
        }
    }
}
