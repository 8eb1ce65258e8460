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
import kotlin.math.ceil
import kotlin.math.roundToInt

/*
 * Grid lines and small gesture and haptic helpers.
 */

/**
 * Ten frequency grid lines in a 1-2-5 pattern per decade, from 20 Hz to 20 kHz.
 */
val GRID_F: DoubleArray = doubleArrayOf(
        20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0, 20000.0)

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

// Grid lines at multiples of 6 dB, starting from min and bounded by max.
fun gridDb(min: Double, max: Double): List<Double> {
    // The first line is min rounded up to a multiple of 6. For example, min -15 gives -12.
    val steps = generateSequence(ceil(min / 6.0) * 6.0) { it + 6.0 }
    return steps.takeWhile { it <= max }.toList()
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

/** Whether a value lies in the half-open span from `from` to `to`, in either direction. */
fun reaches(frequencyHz: Double, from: Double, to: Double): Boolean {
    // Ascending: true for from < value <= to. For example, from 100 and to 200 give false at
    // 100 and true at 200.
    if (to > from) {
        return !(frequencyHz <= from + 1.0E-9 || frequencyHz > to + 1.0E-9)
    }
    // Descending: true for to <= value < from. Equal ends never match. In both directions the
    // 1e-9 slack counts values near to as reached and values near from as not.
    return !(frequencyHz < to - 1.0E-9 || frequencyHz >= from - 1.0E-9)
}
