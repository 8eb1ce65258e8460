/*
 * Wraps the reorder toggle as a check that reads both states at the moment it is called.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState

/**
 * Invokes the current [onToggleReorderMode] callback while [canPlayAll] is false, then returns the
 * negation of [canPlayAll] as read afterwards.
 */
class ToggleEnabledCheck(
    private val canPlayAll: MutableState<Boolean>,
    private val onToggleReorderMode: MutableState<() -> Unit>,
) : Function0<Boolean> {
    operator override fun invoke(): Boolean {
        if (!canPlayAll.value) onToggleReorderMode.value.invoke()
        // This reads `canPlayAll` again after the callback, so if the callback set it to true the
        // result is false.
        return !canPlayAll.value
    }
}
