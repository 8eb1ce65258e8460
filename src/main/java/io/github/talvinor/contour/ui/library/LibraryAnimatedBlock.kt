/*
 * Wraps BlockContent in AnimatedVisibility so the block fades in and out over 220 ms each way,
 * passing the other arguments through unchanged.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.ui.LibraryActions

@Composable
internal fun AnimatedBlock(
    hidden: Boolean, slide: Float, onCheckedChange: (Side) -> Unit,
    libraryActions: LibraryActions, selectedId: MutableState<String?>,
) {
    // Visibility is the inverse of hidden, so passing hidden = true starts the fade-out.
    AnimatedVisibility(visible = !hidden, enter = fadeIn(tween(220)), exit = fadeOut(tween(220))) { BlockContent(slide, onCheckedChange, libraryActions, selectedId) }
}
