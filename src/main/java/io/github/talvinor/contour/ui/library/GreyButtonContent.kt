/*
 * Holds the arguments of a `GreyButton` call, including its content lambda, so that the button can
 * be composed again when its scope restarts.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * Re-runs [GreyButton] with the captured arguments when its scope is recomposed.
 */
class GreyButtonContent(
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val content: ComposableLambdaImpl,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    operator override fun invoke(composer: Composer, force: Int): Unit {
        // The lowest bit of the stored `changed` flags is set before they pass through
        // `updateChangedFlags`. `defaults` is passed through unchanged.
        GreyButton(modifier, onClick, content,
                   composer, updateChangedFlags(changed or 1), defaults)
    }
}
