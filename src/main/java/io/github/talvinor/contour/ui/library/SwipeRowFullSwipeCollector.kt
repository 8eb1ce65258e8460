/*
 * Turns the full-swipe armed check into a stream of armed/disarmed changes and hands each change
 * to the haptics collector, which buzzes and springs the arm animation. The previous-value flag is
 * shared by every emission of one run.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import io.github.talvinor.contour.ui.kit.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref

/** Collects the armed state from the live directional drag and fires haptics/animation. */
internal class SwipeRowFullSwipeCollector(
    private val revealNow: MutableState<Float>,
    private val offset: MutableFloatState,
    private val fullMargin: Float,
    private val width: MutableIntState,
    private val fullSwipeStart: MutableState<Float?>,
    private val haptics: Haptics,
    private val arm: Animatable<Float, AnimationVector1D>,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each call builds a fresh flag starting at false, so a new run never reports a disarm haptic
     * on its first false value.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Remembers the previous armed value so disarming can be told apart from never arming.
        val was = Ref.BooleanRef()
        // snapshotFlow reruns the check whenever offset, reveal, width or full-swipe start change.
        // distinctUntilChanged passes only flips. collectLatest cancels an unfinished arm spring
        // when a newer flip arrives.
        snapshotFlow(
            SwipeRowFullSwipeArmed(
                revealNow,
                offset,
                fullMargin,
                width,
                fullSwipeStart,
                classId
            )
        )
            .distinctUntilChanged().collectLatest(
                SwipeRowHapticsCollector(
                    haptics,
                    was,
                    arm,
                    fullSwipeStart
                )
            )
    }
}
