package io.github.talvinor.contour.ui.sheets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/**
 * The edit sheet's pop animations: [playIn] snaps the value to 0.8 and
 * eases it to 1 with an overshoot, [playOut] snaps it to 0 and sweeps it
 * linearly to 1.
 */
internal class EditSheetPopAnimation(private val pop: Animatable<Float, AnimationVector1D>) {
  /**
   * Snapping first makes every run start from 0.8, whatever an earlier run left. The overshoot
   * then settles at 1 after 420 ms.
   */
  suspend fun playIn() {
    pop.snapTo(0.8f)
    pop.animateTo(
      1f,
      tween(
        durationMillis = 420,
        easing =
          // A control point above 1.0 makes the value overshoot before settling.
          CubicBezierEasing(0.34f, 1.6f, 0.64f, 1f),
      ),
    )
  }

  suspend fun playOut() {
    // Every run starts from 0 and rises at a constant rate, reaching 0.5 at 350 ms.
    pop.snapTo(0f)
    pop.animateTo(1f, tween(durationMillis = 700, easing = LinearEasing))
  }
}

/**
 * The edit sheet's pop as a coroutine block, as the icon pick launches it: kind 0 plays it in, any
 * other kind out. The middle argument is unused.
 */
@Suppress("UNCHECKED_CAST", "FunctionName")
fun AppSheetsEditSheetLambda(pop: Animatable<*, *>, unused: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
  val animation = EditSheetPopAnimation(pop as Animatable<Float, AnimationVector1D>)
  if (kind == 0) animation.playIn() else animation.playOut()
}
