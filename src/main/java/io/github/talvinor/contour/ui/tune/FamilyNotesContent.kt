/*
 * Wraps a device controller so that invoking the object inside a composition renders FamilyNotes
 * for it.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.usb.DeviceController

/** Composes [FamilyNotes] for the given controller. */
internal class FamilyNotesContent(
    private val controller: DeviceController,
) {
    @Composable
    operator fun invoke() {
        FamilyNotes(controller)
    }
}
