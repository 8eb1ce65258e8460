/*
 * Handles one armed value: it picks a haptic from the new value and the previous one, records the
 * new value, then springs the arm toward it.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.kit.Haptics
import kotlin.jvm.internal.Ref

/** Fire the crossing/snap haptics and drive the arm animation for one settled arm value. */
internal class SwipeRowHapticsCollector(
    private val haptics: Haptics,
    private val was: Ref.BooleanRef,
    private val arm: Animatable<Float, AnimationVector1D>,
    private val fullSwipeStart: MutableState<Float?>,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(armed: Boolean) {
        // Arming always snaps. Disarming buzzes only after a real armed state while a full-swipe
        // start is recorded.
        if (armed) haptics.swipeSnap()
        else if (was.element && fullSwipeStart.value != null) haptics.threshold()
        // Stored before animateTo suspends, so a cancelled spring still leaves the flag current.
        was.element = armed
        arm.animateTo(
            if (armed) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.85f, stiffness = 1500f),
        )
    }
}
