/*
 * Handles pointer gestures for a swipeable list row. Each gesture is sorted as a tap, a horizontal
 * drag, a long press, or one left to other handlers. A drag moves the shared offset within bounds
 * set by the row width and runs a swipe update after every move. On release, the row fires a
 * full-swipe action, settles open at its revealed width, or settles closed. The callbacks, open
 * side, reveal widths and animation job all live in shared mutable states. When reorder is true,
 * no gestures are handled.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.library.SwipeThresholdKt.fullSwipeArmed
import io.github.talvinor.contour.ui.kit.SwipeFeel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SwipeRowPointerHandler(
  private val reorder: Boolean,
  private val openNow: MutableState<Side>,
  private val haptics: Haptics,
  private val longPress: MutableState<() -> Unit>,
  private val setOpen: MutableState<(Side) -> Unit>,
  private val tap: MutableState<() -> Unit>,
  private val swipe: MutableState<() -> Unit>,
  private val sign: Float,
  private val revealNow: MutableState<Float>,
  private val revealLeftNow: MutableState<Float>,
  private val scope: CoroutineScope,
  private val full: MutableState<() -> Unit>,
  private val fullLeft: MutableState<() -> Boolean>,
  private val offset: MutableFloatState,
  private val nudging: MutableState<Boolean>,
  private val hasLeft: MutableState<Boolean>,
  private val anim: MutableState<Job?>,
  private val fullSwipeStart: MutableState<Float?>,
  private val width: MutableIntState,
  private val fullMargin: Float,
  private val arm: Animatable<Float, AnimationVector1D>,
  private val armLeft: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    if (!reorder) return@invoke awaitEachGesture {
      val pass = PointerEventPass.Main
      val first = awaitFirstDown()
      val slop = viewConfiguration.touchSlop
      // An explicitly open side wins. Otherwise the offset alone decides: -80 with no nudge gives
      // RIGHT, 5 gives LEFT, and 0.5 gives NONE.
      val open = if (openNow.value != Side.NONE) openNow.value
      else if (offset.floatValue < -1f && !nudging.value) Side.RIGHT
      else if (offset.floatValue > 1f) Side.LEFT
      else Side.NONE
      val wasOpen = open != Side.NONE
      var side = open
      var delta = Offset.Zero
      // 1 = tap, 2 = horizontal drag, 0 = gesture left to others; null (timeout) = long press
      val res = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        var result: Int? = null
        while (result == null) {
          val change = awaitPointerEvent(pass).changes.firstOrNull { it.id == first.id }
          // A lifted or missing pointer ends the gesture as a tap.
          if (change == null || !change.pressed) {
            result = 1
          } else if (change.isConsumed) {
            result = 0
          } else {
            delta += change.positionChange() * sign
            // Vertical movement is checked first, so a move past slop on both axes is left to
            // other handlers.
            if (abs(delta.y) > slop) {
              result = 0
            } else if (abs(delta.x) > slop) {
              // A closed row picks its side from direction, with sign already applied: leftward
              // opens RIGHT, and rightward opens LEFT only when hasLeft is true. An open row keeps
              // its open side.
              if (!wasOpen) side = if (delta.x < 0f) Side.RIGHT else if (hasLeft.value) Side.LEFT else Side.NONE
              if (side != Side.NONE) {
                // Consuming here claims the gesture so other handlers see it as taken.
                change.consume()
                result = 2
              } else {
                result = 0
              }
            }
          }
        }
        result
      }
      when (res) {
        null -> {
          haptics.longPress()
          longPress.value.invoke()
          var e: PointerEvent
          // Every event is consumed until all pointers lift, so the release cannot trigger other
          // handlers.
          do e = awaitPointerEvent(pass).also { older -> older.changes.forEach { it.consume() } }
          while (e.changes.any { it.pressed })
        }

        // Tapping an open row closes it instead of invoking the tap callback.
        1 -> if (wasOpen) setOpen.value(Side.NONE) else tap.value.invoke()

        2 -> {
          anim.value?.cancel()
          swipe.value.invoke()
          // The starting reveal distance is recorded: an open row at -120 gives 120, a closed row
          // gives 0.
          fullSwipeStart.value = if (wasOpen) abs(offset.floatValue) else 0f
          // The bounds are [-width, 0] for RIGHT and [0, width] for LEFT; for width 400 on RIGHT,
          // that is -400..0.
          val minPX = if (side == Side.RIGHT) -width.intValue.toFloat() else 0f
          val maxPX = if (side == Side.LEFT) width.intValue.toFloat() else 0f
          // The slop distance already travelled is included, so the row catches up to the finger.
          var target = delta.x + offset.floatValue
          val feel = SwipeFeel(haptics)
          val update = swipeUpdate(side == Side.RIGHT, revealNow, revealLeftNow, feel, offset, fullMargin, width, fullSwipeStart)
          feel.last = abs(offset.floatValue)
          feel.travel = 0f
          // The finally block clears fullSwipeStart even if the gesture coroutine is cancelled
          // mid-drag.
          val armed = try {
            offset.floatValue = target.coerceIn(minPX, maxPX)
            update()
            var drag = awaitPointerEvent(pass)
            while (true) {
              val ptr = drag.changes.firstOrNull { it.id == first.id }
              if (ptr == null || !ptr.pressed) break
              target += ptr.positionChange().x * sign
              ptr.consume()
              offset.floatValue = target.coerceIn(minPX, maxPX)
              update()
              drag = awaitPointerEvent(pass)
            }
            // The drag distance is made positive toward the open side and compared against the
            // full-swipe threshold.
            fullSwipeArmed(
              if (side == Side.RIGHT) (-offset.floatValue) else offset.floatValue,
              fullAt(fullMargin, width, if (side == Side.RIGHT) revealNow.value else revealLeftNow.value),
              fullSwipeStart.value
            )
          } finally {
            fullSwipeStart.value = null
          }
          val dragged = if (side == Side.RIGHT) (-offset.floatValue) else offset.floatValue
          val revealed = if (side == Side.RIGHT) revealNow.value else revealLeftNow.value
          // An armed swipe resets the offset immediately and snaps both arm animatables to 0.
          // RIGHT always commits; LEFT commits only when fullLeft returns true.
          if (armed) {
            setOpen.value(Side.NONE)
            anim.value?.cancel()
            offset.floatValue = 0f
            scope.launch {
              arm.snapTo(0f)
              armLeft.snapTo(0f)
            }
            if (side == Side.RIGHT) {
              haptics.commit()
              full.value()
            } else if (fullLeft.value.invoke()) haptics.commit()
          } else if (dragged > revealed / 2) {
            setOpen.value(side)
            animateTo(scope, anim, offset, if (side == Side.RIGHT) -revealed else revealed)
          } else {
            setOpen.value(Side.NONE)
            animateTo(scope, anim, offset, 0f)
          }
        }
      }
      // After a non-drag outcome, a stray offset left on a closed row is animated back to 0,
      // unless an animation is already running.
      if (res != 2 && openNow.value == Side.NONE && offset.floatValue != 0f && anim.value?.isActive != true) animateTo(
        scope,
        anim,
        offset,
        0f
      )
    }
  }
}
