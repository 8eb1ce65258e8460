package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Snaps the row to the offset that belongs to the open [Side], animating only when the
 * current offset differs from it.
 */
internal class SwipeRowSettle(
    private val open: Side,
    private val reveal: Float,
    private val revealLeft: Float,
    private val offset: MutableFloatState,
    private val scope: CoroutineScope,
    private val anim: MutableState<Job?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        // Both open sides resolve to a fixed offset: RIGHT sits at negative reveal and LEFT at
        // positive revealLeft, as the pointer handler opens them, so the two sides may settle at
        // different distances.
        val target = when (open) {
            Side.NONE  -> 0f
            Side.RIGHT -> -reveal
            Side.LEFT  -> +revealLeft
        }
        // The exact float comparison skips a pointless animation when the row already sits on its
        // target.
        if (offset.floatValue != target) animateSwipeTo(scope, anim, offset, target)
    }
}
