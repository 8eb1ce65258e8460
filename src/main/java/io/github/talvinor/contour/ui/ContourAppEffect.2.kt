package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Notice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Effects that turn model events into snackbars. */
class ContourAppEffect(
  val model: AppModel,
  val snackbar: SnackbarHostState,
  val scope: CoroutineScope,
  val context: Context,
) {
  /** Consumes a pending [Notice], replacing whatever snackbar is on screen. */
  fun noticeChanged(notice: Notice?) {
    if (notice != null) {
      // Cleared before showing, so the same notice is used up once even if this runs again.
      model.notice = null
      // Without this the new notice would wait behind the open snackbar. An Undo snackbar closed
      // here reports Dismissed, so its delete finishes.
      snackbar.currentSnackbarData?.dismiss()
      scope.launch {
        showNotice(snackbar, notice, context)
      }
    }
  }

  /** Offers to undo the deletion of [profile]; the deletion is finished once the snackbar goes away. */
  fun recentlyDeletedChanged(profile: Profile?) {
    if (profile != null) {
      // Any close other than Undo, including replacement by a notice, makes the deletion final.
      undoable(
        snackbar,
        scope,
        context,
        UiText.Res(R.string.library_deleted, listOf(profile.name)),
        ContourAppUndoAction(model, profile),
        { model.finishDelete(profile.id) },
      )
    }
  }
}
