package io.github.talvinor.contour.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.NotCompleted

class ContourAppLambda9(
    private val impl: SnackbarHostState.SnackbarDataImpl,
    private val classId: Byte,
) : Function0<Any?> {
    /**
     * Id 0 reports the action as performed to whoever awaits the snackbar. Any other id dismisses
     * it and returns true.
     */
    override fun invoke(): Any {
        when (classId.toInt()) {
            0 -> {
                // Resume the waiting snackbar only if it has not completed yet.
                val continuation = impl.continuation
                // Resuming an already completed continuation throws IllegalStateException, so this
                // check must stay.
                if (continuation.`getState$kotlinx_coroutines_core`() is NotCompleted) {
                    continuation.resumeWith(Result.success(SnackbarResult.ActionPerformed))
                }
                return Unit
            }
            else -> {
                impl.dismiss()
                return true
            }
        }
    }
}
