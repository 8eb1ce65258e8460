/*
 * Closes a sheet through a Sender, writes backup or plain text to a content URI, and picks where
 * incoming data comes from. Both writers report success as a Boolean rather than throwing.
 */
package io.github.talvinor.contour

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet
import androidx.core.content.res.ComplexColorCompat
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class FinishBackupOk {

    fun leave(sheet: Sheet?, sender: Sender, onDone: () -> Unit, state: MutableState<Any?>) {
        if (sheet != null) {
            // Only the callback sets state, so it changes whenever leaveAb invokes it; onDone runs
            // once leaveAb returns, without waiting on that callback.
            sender.leaveAb { state.value = sheet }
            onDone()
        }
    }

    // "wt" truncates the target before writing; any failure yields false
    suspend fun writeBackup(resolver: ContentResolver, uri: Uri, backup: Pair<String, Int>): Boolean {
        return runCatching {
            // A null stream (via !!) throws here and so also
            // yields false.
            resolver.openOutputStream(uri, "wt")!!.use { it.write(backup.first.toByteArray(Charsets.UTF_8)) }
        }.isSuccess
    }

    /**
     * Same truncating UTF-8 write as writeBackup, with false for any failure.
     */
    suspend fun writeText(resolver: ContentResolver, uri: Uri, text: String): Boolean {
        return runCatching {
            resolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.isSuccess
    }

    fun readIncoming(s: String?, resolver: ContentResolver, uriText: String, exportText: String): Incoming {
        // A non-null s wins and is parsed as a URI; uriText and exportText matter only when s is
        // null.
        return if (s != null) {
            fromUri(resolver, Uri.parse(s))
        } else {
            fromText(uriText, exportText)
        }
    }
}
