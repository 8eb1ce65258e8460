/*
 * Exports the loaded equalizer library as one JSON text into a document the user picked, then
 * reports the outcome in a toast. runBackup waits for loading to end and builds the JSON from the
 * activity's model. It passes the string to writeBackup on the IO dispatcher. When no JSON was
 * built or writing fails, discardBackup deletes the target document. The toast's count comes from
 * the same entries list that fed the JSON, so the message matches the file.
 */
package io.github.talvinor.contour

import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.compose.runtime.snapshotFlow
import io.github.talvinor.contour.core.LibraryEntry
import io.github.talvinor.contour.core.LibraryFile
import io.github.talvinor.contour.core.LibrarySaved
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.ui.kit.RtlKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import io.github.talvinor.contour.usb.AppFailure
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.FailureText
import io.github.talvinor.contour.usb.ResetUi
import io.github.talvinor.contour.usb.UsbLog
import java.util.concurrent.CancellationException

/** Writes the whole library as a backup into the document [uri] the picker made. */
class MainActivityFinishBackup1(
    private val activity: MainActivity,
    private val ctx: Context,
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    /**
     * Runs inside a coroutine and shows a Toast at the end. A load error or a write failure
     * becomes a failure toast, not an exception.
     */
    suspend fun runBackup() {
            // Wait until the library has finished loading.
            snapshotFlow { activity.model.loading }.first { !it }
            val model = activity.model
            val now = System.currentTimeMillis()
            // Build the {@code contour-library} JSON: every profile not staged for
            // deletion, archived flag preserved, EQ values as sent to the DAC.
            val backup = if (!model.loading && !model.loadError) {
                // Profiles in pendingDeletes are skipped. Each remaining profile uses its last
                // sent EQ state from history, or an EqState built from the profile when it has no
                // history.
                val entries = model.profiles
                    .filter { !model.pendingDeletes.containsKey(it.id) }
                    .map { profile ->
                        val sent = model.history[profile.id]?.sent ?: EqState(profile)
                        LibraryEntry(profile, LibrarySaved(sent.bands, sent.preampDb))
                    }
                val writer = LibraryFile.writer
                val profiles = entries.map { entry ->
                    val profile = entry.profile
                    val obj = writer.encodeToJsonElement(Profile.serializer(), profile).jsonObject
                    val saved = entry.saved ?: LibrarySaved(profile.bands, profile.preampDb)
                    // Map plus lets the right-hand map win, so these two keys replace any
                    // same-named keys in the serialized profile.
                    JsonObject(obj + mapOf(
                        "archived" to JsonPrimitive(profile.archived),
                        "saved" to writer.encodeToJsonElement(LibrarySaved.serializer(), saved),
                    ))
                }
                val root = JsonObject(mapOf(
                    "format" to JsonPrimitive("contour-library"),
                    "version" to JsonPrimitive(1),
                    "app" to JsonPrimitive("1.8.3"),
                    "exportedAt" to JsonPrimitive(now),
                    "profiles" to JsonArray(profiles),
                ))
                // Pairs the JSON text with the number of exported profiles. For example, 5
                // profiles with 2 pending deletes give 3, and the toast uses the plural form for
                // 3.
                writer.encodeToString(JsonElement.serializer(), root) to entries.size
            } else null
            // A null backup, from a load error, skips the write and leaves ok false, so the
            // document is still discarded.
            val ok = backup != null &&
                withContext(Dispatchers.IO) { writeBackup(resolver, uri, backup.first) }
            // A failed backup leaves no partial file behind.
            if (!ok) withContext(Dispatchers.IO) { discardBackup(resolver, uri) }
            // Format the count with the locales latinDigitLocales picks, if any.
            val localeB = RtlKt.latinDigitLocales(ctx.resources.configuration)
            val contextB = if (localeB == null) ctx
                else ctx.createConfigurationContext(Configuration(ctx.resources.configuration).also {
                    // Works on a copy of the configuration so ctx's own configuration is not
                    // changed.
                    it.setLocales(localeB) }) ?: ctx
            // Falls back to 0 only when backup is null, and then ok is false and the count is not
            // shown.
            val count = backup?.second ?: 0
            Toast.makeText(ctx,
                if (ok) contextB.resources.getQuantityString(R.plurals.backup_saved, count, count)
                else contextB.getString(R.string.backup_failed), Toast.LENGTH_SHORT).show()
        }

    private fun writeBackup(resolver: ContentResolver, uri: Uri, json: String): Boolean {
        return try {
            // Mode "wt" truncates the target, so a longer earlier file leaves no trailing bytes. A
            // null stream counts as a failure.
            val stream = resolver.openOutputStream(uri, "wt") ?: return false
            // use closes the writer and its stream even if write throws. A throw is caught below
            // and reported as false.
            stream.bufferedWriter().use { w -> w.write(json) }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun discardBackup(resolver: ContentResolver, uri: Uri) {
        // Deletion errors are ignored, because the failure toast is shown either way.
        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
    }
}
