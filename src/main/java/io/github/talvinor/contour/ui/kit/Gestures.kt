package io.github.talvinor.contour.ui.kit

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

/*
 * Small gesture and haptic helpers.
 */

/** Launches an effect that follows the position towards the target with haptics. */
@Composable
fun SegmentTravel(position: State<Float>, target: Int) {
    val haptics = LocalHaptics.current
    // Held as updated state, so the running effect reads a new target without being
    // relaunched.
    val currentTarget = rememberUpdatedState(target)
    // Keyed on Unit, so the effect starts when this enters composition and later
    // recompositions do not restart it.
    LaunchedEffect(Unit) {
        // Each whole segment the position passes gives a tap; arriving on the target ends it.
        var segment = position.value.roundToInt()
        snapshotFlow { position.value.roundToInt() }.collect { now ->
            if (now != segment) {
                segment = now
                if (now == currentTarget.value) haptics.segEnd() else haptics.segTap()
            }
        }
    }
}

/**
 * Horizontal drag detection that also reports the drag's start, end and cancel. [onDragStart]
 * gets the first down, before any slop. Past the touch slop, [onHorizontalDrag] gets each change
 * with its horizontal amount, and the drag ends with [onDragEnd]: the lift's uptime, or null when
 * the gesture was taken away mid-drag. A press that never passes the slop ends with
 * [onDragCancel], given its last change.
 */
suspend fun PointerInputScope.detectHorizontalDragWithEnds(
    onDragStart: (PointerInputChange) -> Unit = {},
    onDragEnd: (Long?) -> Unit = {},
    onDragCancel: (PointerInputChange) -> Unit = {},
    onHorizontalDrag: (change: PointerInputChange, dragAmount: Float) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        onDragStart(down)
        var overSlop = 0f
        val drag = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
            change.consume()
            overSlop = over
        }
        if (drag == null) {
            onDragCancel(currentEvent.changes.firstOrNull { it.id == down.id } ?: down)
            return@awaitEachGesture
        }
        onHorizontalDrag(drag, overSlop)
        val lifted = horizontalDrag(drag.id) {
            onHorizontalDrag(it, it.positionChange().x)
            it.consume()
        }
        onDragEnd(if (lifted) currentEvent.changes.firstOrNull()?.uptimeMillis ?: drag.uptimeMillis else null)
    }
}

@Composable
fun Modifier.pressStart(enabled: Boolean = true, onPress: () -> Unit): Modifier {
    // Disabled, the modifier comes back unchanged.
    val latestOnPress = rememberUpdatedState(onPress)
    if (!enabled) {
        return this
    }
    // Rebuilt only when the updated-state holder changes. The handler reads onPress
    // through it, so a new lambda needs no new handler.
    val handler = remember(latestOnPress) {
        PointerInputEventHandler { awaitEachGesture { with(PressStartLambda(0, latestOnPress)) { invoke() } } }
    }
    // Keyed on Unit, so a new onPress does not restart pointer input.
    return pointerInput(Unit, handler)
}
