package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the page coroutine for [page] in [scope] each time it is called; [kind] picks which of
 * its two variants runs.
 */
internal class ContourAppEffect(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val page: Int,
    private val pagerState: PagerState,
    private val kind: Int,
) : () -> Unit {
  /**
   * Each call launches a new coroutine, so rapid calls can
   * overlap. Kind 0 passes 1 and any other kind passes 0.
   */
  override fun invoke() {
    when (kind) {
      0 -> scope.launch { contourAppBlock(state, page, pagerState, 1) }
      else -> scope.launch { contourAppBlock(state, page, pagerState, 0) }
    }
  }
}

/**
 * Moves the pager to the page at index [page] while [moving] is set: animated when [animate] is 1,
 * at once otherwise. [moving] is cleared however the move ends.
 */
suspend fun contourAppBlock(moving: MutableState<Boolean>, page: Int, pagerState: PagerState, animate: Int) {
  moving.value = true
  try {
    if (animate == 1) pagerState.animateScrollToPage(page) else pagerState.scrollToPage(page)
  } finally {
    moving.value = false
  }
}

/** Effects that turn model events into snackbars. */
class ContourAppSnackbarEffect(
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

  /** Runs both effects as the model's notice and its latest deletion change. */
  @Composable
  fun Effects() {
    LaunchedEffect(model.notice) { noticeChanged(model.notice) }
    LaunchedEffect(model.recentlyDeleted) { recentlyDeletedChanged(model.recentlyDeleted) }
  }
}
