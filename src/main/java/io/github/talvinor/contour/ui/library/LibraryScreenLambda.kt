/*
 * Wrapper for a LibraryScreen call that captures the screen's arguments at construction and
 * replays them when invoked with a Composer. Only the composer comes from the caller; every other
 * value, including the changed flags, is fixed when the instance is built. A new instance is
 * therefore needed whenever any argument should change. The fixed flag value goes through
 * updateChangedFlags before LibraryScreen receives it.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.usb.DeviceController

/** [changed] is not read; the flags passed on are fixed. */
internal class LibraryScreenLambda(
    private val appModel: AppModel,
    private val deviceController: DeviceController,
    private val sender: Sender,
    private val libraryActions: LibraryActions,
    private val hasSelection: Boolean,
    private val onTap: (String?) -> Unit,
    private val x: Float,
    private val y: Float,
    private val isWide: Boolean,
    private val isFocused: Boolean,
    private val onClose: (Boolean) -> Unit,
    changed: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        val dirty = 585
        LibraryScreen(
            appModel,
            deviceController,
            sender,
            libraryActions,
            hasSelection,
            onTap,
            x,
            y,
            isWide,
            isFocused,
            onClose,
            composer,
            updateChangedFlags(dirty),
        )
    }
}
