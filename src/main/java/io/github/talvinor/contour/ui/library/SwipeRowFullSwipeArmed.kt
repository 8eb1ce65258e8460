package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.library.SwipeThresholdKt.fullSwipeArmed

/**
 * Is the full-swipe arm engaging for the current directional drag at reveal [revealNow]?
 * [classId] 0 reads the drag with the offset negated, any other value reads it as is.
 */
internal class SwipeRowFullSwipeArmed(
    private val revealNow: MutableState<Float>,
    private val offset: MutableFloatState,
    private val fullMargin: Float,
    private val width: MutableIntState,
    private val fullSwipeStart: MutableState<Float?>,
    private val classId: Int,
) : () -> Boolean {
    override fun invoke() = when (classId) {
        // Negating the offset lets one fullSwipeArmed check serve both directions; with classId 0
        // a negative offset counts as progress toward the fullAt threshold.
        0 -> fullSwipeArmed(
            -offset.floatValue,
            fullAt(
                fullMargin,
                width,
                revealNow.value
            ), fullSwipeStart.value
        )

        else -> fullSwipeArmed(
            offset.floatValue,
            fullAt(
                fullMargin,
                width,
                revealNow.value
            ), fullSwipeStart.value
        )
    }
}
