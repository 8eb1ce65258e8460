/*
 * Holds every argument of an `ActionsLayer` call, so that the call can be made again when the
 * composition restarts this scope. `invoke` passes the stored values back unchanged, apart from
 * the changed flags.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * Re-runs [ActionsLayer] with the captured arguments when its scope is recomposed.
 */
class ActionsLayerContent(
    private val items: List<LibraryItem>,
    private val onPlay: () -> Unit,
    private val onShuffle: () -> Unit,
    private val canPlayAll: Boolean,
    private val playAllDescription: String,
    private val onToggleReorderMode: ((Boolean) -> Unit),
    private val modifier: Modifier,
    private val enableBack: Boolean,
    private val pinned: Boolean?,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    operator override fun invoke(composer: Composer, force: Int): Unit {
        // The lowest bit of the stored `changed` flags is set before they pass through
        // `updateChangedFlags`. The `defaults` mask is forwarded exactly as captured, and the
        // `composer` comes from the caller rather than from the stored state.
        ActionsLayer(items, onPlay, onShuffle, canPlayAll, playAllDescription,
                onToggleReorderMode, modifier, enableBack, pinned,
                composer, updateChangedFlags(changed or 1), defaults)
    }
}
