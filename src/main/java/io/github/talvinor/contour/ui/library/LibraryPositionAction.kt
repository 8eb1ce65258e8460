/*
 * Wraps three layout and side callbacks in one class, chosen by kind, that write into two shared
 * states; flag and value hold different types per kind and are cast on each call, so a wrong
 * pairing throws ClassCastException.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class LibraryPositionAction(
    private val flag: MutableState<Any?>,
    private val value: MutableState<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(coordinates: Any?) {
        val onCommitLayout = coordinates
        val bounds = value
        val layed = flag
        when (kind) {
            // Stores the window position and the bottom edge of the laid-out node.
            0 -> {
                onCommitLayout as LayoutCoordinates
                layed.value = onCommitLayout
                    .localToWindow(Offset.Zero)
                // Example: a node at window y 120 with a height of 48 px gives 168.
                bounds.value = (layed.value as Offset).y + onCommitLayout.size.height
            }
            1 -> {
                if (!(layed.value as Boolean)) (bounds.value as () -> Unit)()
            }
            else -> {
                onCommitLayout as Side
                if (onCommitLayout != Side.NONE) {
                    layed.value = "library-new-slot"
                    bounds.value = onCommitLayout
                } else if (layed.value == "library-new-slot") {
                    layed.value = null
                }
            }
        }
    }
}
