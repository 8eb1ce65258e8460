@file:JvmName("TmpPages2")
package io.github.talvinor.contour.ui.library
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.usb.DeviceController
@Composable fun LibraryScreen(model: AppModel, controller: DeviceController, sender: Sender, actions: LibraryActions, libraryMinimal: Boolean, onLibraryMinimalChange: (Boolean) -> Unit, edgeStart: Dp, edgeEnd: Dp, isCurrent: Boolean, selectionActive: Boolean, onSelectionActiveChange: (Boolean) -> Unit) {}
