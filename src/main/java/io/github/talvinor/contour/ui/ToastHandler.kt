package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds snackbar, scope and context once, so callers show a toast with just the text.
 */
private class ToastHandler(
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val context: Context
) : (UiText) -> Unit {
    override operator fun invoke(text: UiText) {
        toast(snackbar, scope, context, text)
    }
}
