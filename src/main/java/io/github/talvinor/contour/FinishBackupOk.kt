package io.github.talvinor.contour

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.res.ComplexColorCompat
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class FinishBackupOk {

    fun startCursor(scope: CoroutineScope, scope1: PointerInputScope, observer: TextDragObserver, manager: TextFieldSelectionManager) {
                        // UNDISPATCHED runs each body at once in the caller's thread up to its
                        // first suspension, so the cursor handler starts before the ripple one.
                        val start = CoroutineStart.UNDISPATCHED
                        scope.launch(start = start) {
                            textFieldCursorHandle(scope1, observer, null)
                        }
                        scope.launch(start = start) {
                            rippleNodeOnAttach(scope1, manager, 11)
                        }
                    }

    fun leave(sheet: Sheet?, sender: Sender, onDone: () -> Unit, state: MutableState<Any?>) {
        // A null sheet does nothing, and onDone is not called.
        if (sheet != null) {
            sender.leaveAb(recomposerLambda(sheet, state, 22))
            onDone()
        }
    }

    // "wt" truncates the target before writing; any failure yields false
    suspend fun writeColor(resolver: ContentResolver, uri: Uri, compat: ComplexColorCompat): Boolean {
        return runCatching {
            // A null stream (via !!) or an mShader that is not a String throws here and so also
            // yields false.
            resolver.openOutputStream(uri, "wt")!!.use { it.write((compat.mShader as String).toByteArray(Charsets.UTF_8)) }
        }.isSuccess
    }

    suspend fun writeText(resolver: ContentResolver, uri: Uri, text: String): Boolean {
        return runCatching {
            resolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.isSuccess
    }

    fun readIncoming(s: String?, resolver: ContentResolver, uriText: String, exportText: String): Incoming {
        // A non-null s is read as a URI and wins; the two texts are used only when it is null.
        return if (s != null) {
            fromUri(resolver, Uri.parse(s))
        } else {
            fromText(uriText, exportText)
        }
    }
}
