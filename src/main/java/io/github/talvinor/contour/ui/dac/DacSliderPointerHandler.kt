/*
 * Picks a pointer behaviour by classId. With 0, applies and blocked must be Compose states, and a
 * tap detector is installed whose onTap is a LibraryScreenLambda4 built from them with 1. With any
 * other value they must be a TextDragObserver and a TextFieldSelectionManager, and a
 * MainActivityFinishBackupOk block runs inside coroutineScope.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.talvinor.contour.MainActivityFinishBackupOk
import io.github.talvinor.contour.ui.library.LibraryScreenLambda4
import kotlinx.coroutines.coroutineScope

class DacSliderPointerHandler(
    private val applies: Any,
    private val blocked: Any,
    private val classId: Byte
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        when (classId.toInt()) {
            0 -> {
                // The casts throw ClassCastException here if the arguments do not match classId.
                val appliesState = applies as MutableState<*>
                val blockedState = blocked as MutableState<*>
                detectTapGestures(onTap = LibraryScreenLambda4(appliesState, blockedState, 1))
                return
            }
            else -> {
                // coroutineScope suspends this handler until the block and any children it starts
                // have finished.
                coroutineScope(
                    block = MainActivityFinishBackupOk(
                        this,
                        applies as TextDragObserver,
                        blocked as TextFieldSelectionManager,
                        null,
                        1
                    )
                )
                return
            }
        }
    }
}
