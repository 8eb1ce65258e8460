package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals

import io.github.talvinor.contour.R
import io.github.talvinor.contour.model.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Snackbar content with an Undo action. */
private class UndoVisuals(
  override val message: String,
  override val actionLabel: String,
) : SnackbarVisuals {
  override val withDismissAction: Boolean
    get() = false
  /**
   * Indefinite with no dismiss button: it closes only through Undo, the timer or an outside
   * dismiss.
   */
  override val duration: SnackbarDuration
    get() = SnackbarDuration.Indefinite
}

/** Shows [text] with an Undo action in [scope]; see [Undoable]. */
fun undoable(
  snackbar: SnackbarHostState,
  scope: CoroutineScope,
  context: Context,
  text: UiText.Res,
  onUndo: () -> Unit,
  onGone: () -> Unit,
) {
  // Returns at once; onUndo or onGone runs later in [scope].
  scope.launch {
    Undoable(text, context, snackbar, onUndo, onGone).run(this)
  }
}

/**
 * Shows a "[text] [Undo]" snackbar that is dismissed on its own after a while.
 * Runs [onUndo] if Undo was tapped, otherwise [onGone].
 */
class Undoable(
  private val text: UiText.Res,
  private val context: Context,
  private val snackbar: SnackbarHostState,
  private val onUndo: () -> Unit,
  private val onGone: () -> Unit,
) {
  suspend fun run(scope: CoroutineScope) {
    val message = text.resolve(context)
    val actionLabel = context.getString(R.string.action_undo)
    val visuals = UndoVisuals(message, actionLabel)
    // Runs alongside showSnackbar, which suspends until the snackbar closes.
    val timerJob =
      scope.launch {
        dismissLater(snackbar, visuals)
      }
    val result = snackbar.showSnackbar(visuals)
    // The snackbar has closed by some route, so the timer is no longer needed.
    timerJob.cancel()
    // Anything but Undo counts as gone, including timer or outside dismissal.
    if (result == SnackbarResult.ActionPerformed) onUndo() else onGone()
  }
}

/**
 * Dismisses the snackbar showing [visuals] once the undo window has passed; a snackbar that has
 * since been replaced is left alone.
 */
suspend fun dismissLater(snackbar: SnackbarHostState, visuals: SnackbarVisuals) {
  delay(AppModel.UNDO_WINDOW_MS)
  val data = snackbar.currentSnackbarData
  if (data?.visuals === visuals) data.dismiss()
}
