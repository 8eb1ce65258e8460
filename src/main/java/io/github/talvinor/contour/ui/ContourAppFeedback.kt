package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds snackbar, scope and context once, so callers show a toast with just the text.
 */
internal class ContourAppFeedback(
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val context: Context
) : (UiText) -> Unit {
    override operator fun invoke(text: UiText) {
        toast(snackbar, scope, context, text)
    }
}

/** Shows [text] briefly in place of whatever snackbar is open; returns at once. */
fun toast(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, text: UiText) {
    snackbar.currentSnackbarData?.dismiss()
    scope.launch { snackbar.showSnackbar(text.resolve(context), duration = SnackbarDuration.Short) }
}

/** Shows [notice] until it times out, a long notice for longer; suspends until it closes. */
suspend fun showNotice(snackbar: SnackbarHostState, notice: Notice, context: Context) {
    snackbar.showSnackbar(
        notice.text.resolve(context),
        duration = if (notice.long_) SnackbarDuration.Long else SnackbarDuration.Short,
    )
}

/**
 * Reports a change of what the DAC is taken to hold: a real change shows [text] with an Undo that
 * puts the old state back, and returns true; an unchanged state shows [text] alone and returns false.
 */
fun sentChange(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    change: AppModel.SentChange,
    text: UiText.Res,
): Boolean = when (change) {
    is AppModel.SentChange.Changed -> {
        snackbar.currentSnackbarData?.dismiss()
        undoable(snackbar, scope, context, text, change.undo, {})
        true
    }
    AppModel.SentChange.AlreadyThere -> {
        toast(snackbar, scope, context, text)
        false
    }
}
