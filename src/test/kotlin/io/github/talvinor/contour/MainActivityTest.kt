/*
 * Drives MainActivity under Robolectric through the ways data comes in and goes out: shared text
 * and streams, saving a profile as filters text, a library backup and restore, and the DAC target
 * kept after unplugging. The helper start launches the activity and waits until its model has
 * loaded. Because the app's steps also run on IO threads, until keeps idling the main looper until
 * a condition holds. pick answers the last document picker with a content uri that the test has
 * already registered on the shadow resolver.
 */
package io.github.talvinor.contour

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.awaitUsbIdle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val resolver: ContentResolver = context.contentResolver

    /** Starts the app with [intent] and hands over the activity once its library has loaded. */
    private fun start(intent: Intent = Intent(context, MainActivity::class.java), block: (MainActivity) -> Unit) =
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // Tests read model.profiles and model.protocol at once, so the block only runs after
            // loading turns false.
            until { !activity.model.loading }
            block(activity)
        }

    /** Runs the main looper until [done]: the app's steps also run on the IO threads. */
    private fun until(done: () -> Boolean) {
        // A condition that never becomes true fails the test with "timed out" after 10 s of wall
        // time instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Answers the document picker the activity opened last with [uri]. */
    private fun pick(activity: MainActivity, uri: Uri) {
        // This takes the intent off the shadow's queue, so each pick needs a picker that has been
        // opened anew.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aSharedFiltersTextIsReadForTheImport() {
        val text = "Preamp: -2.5 dB\nFilter 1: ON PK Fc 250 Hz Gain -3 dB Q 1.41\n"
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Shared EQ")
        start(intent) { activity ->
            until { activity.incoming != null }
            assertEquals(text, activity.incoming!!.payload)
            assertEquals("Shared EQ", activity.incoming!!.name)
        }
    }

    @Test
    fun sendAndViewIntentsAreRead() {
        val uri = Uri.parse("content://test/Desk.txt")
        // Any open of this uri through the shadow resolver gets these bytes.
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream("Filter 1: ON PK Fc 100 Hz Gain 1 dB Q 1\n".toByteArray()))
        @Suppress("UNCHECKED_CAST")
        fun read(intent: Intent) =
            runBlocking(block = `LifecycleCoroutineScopeImpl$register$1`(resolver, intent, null, 4) as suspend CoroutineScope.() -> Incoming?)
        // The stream of a SEND is read on SDK 34 and up too.
        val sent = read(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
        assertEquals("Filter 1: ON PK Fc 100 Hz Gain 1 dB Q 1\n", sent!!.payload)
        // A VIEW with no data gives null, not an Incoming with an error.
        assertEquals(null, read(Intent(Intent.ACTION_VIEW)))
        // Oversized EXTRA_TEXT still gives an Incoming, and its error resolves to the same too-big
        // string.
        val tooBig = read(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x".repeat(262145)))
        assertEquals(context.getString(R.string.import_error_too_big), tooBig!!.error!!.resolve(context))
    }

    @Test
    @Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
    fun profilesAreEditedForTheConnectedDacWhichIsRememberedOnceUnplugged() {
        // The KA15 is attached through the shadow USB manager before the activity starts, so the
        // first start finds it.
        val fiio = FiioStub(GeneratedDevices.FIIO_KA15).attach()
        start { activity ->
            until { activity.model.protocol.caps.bands == 10 }
            val target = activity.model.protocol
            // Once the DAC leaves the bus, the model must keep the same protocol as both the
            // import target and the current protocol.
            fiio.leaveBus()
            until { activity.device.link == Link.NO_DAC }
            assertEquals(target, activity.model.importTarget)
            assertEquals(target, activity.model.protocol)
        }
        // USB work from the first activity has to finish before the second start reads the
        // remembered target.
        awaitUsbIdle()
        // After a restart with no DAC, the last one still names the target.
        start { activity -> until { activity.model.protocol.caps.bands == 10 } }
    }

    @Test
    fun saveTxtWritesTheProfileAsFiltersText() = start { activity ->
        val profile = activity.model.profiles[1]
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://test/saved.txt")
        shadowOf(resolver).registerOutputStream(uri, out)
        // The slash in the new name is what the file title has to replace.
        activity.model.rename(profile.id, "Desk/Home")
        // The edit sheet's save names the file as body 18 does: "/" becomes a space.
        GapComposerLambda(activity.model, profile.id, activity::startSaveTxt, 18).invoke()
        // peek leaves the picker intent queued, so pick below can still take it.
        assertEquals("Desk Home Filters.txt", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        pick(activity, uri)
        // The write runs off the main thread; waiting for bytes keeps the test from comparing an
        // empty stream.
        until { out.size() > 0 }
        val renamed = activity.model.byId(profile.id)!!
        assertEquals(ApoText.formatProfile(renamed, activity.model.protocol.caps.shelfForm), out.toString(Charsets.UTF_8.name()))
    }

    @Test
    fun aBackupRestoresTheSameLibraryAndOtherFilesAreRefused() {
        val backup = ByteArrayOutputStream()
        val uri = Uri.parse("content://test/backup.json")
        shadowOf(resolver).registerOutputStream(uri, backup)
        lateinit var saved: List<Any>
        start { activity ->
            val model = activity.model
            // An archived profile checks that the archived flag survives the backup.
            model.update(model.profiles[0].id) { it.copy(archived = true) }
            // Each profile is paired with its history's sent value, which is null when it has no
            // history entry.
            saved = model.profiles.map { it to model.history[it.id]?.sent }
            activity.startBackup()
            pick(activity, uri)
            until { ShadowToast.getLatestToast() != null }
            assertEquals(context.resources.getQuantityString(R.plurals.backup_saved, 3, 3), ShadowToast.getTextOfLatestToast())
        }
        // A new install: the examples are seeded afresh, and the restore adds the backup's profiles.
        File(context.filesDir, "profiles").deleteRecursively()
        File(context.filesDir, "state.json").delete()
        File(context.filesDir, "history.json").delete()
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(backup.toByteArray()))
        val other = Uri.parse("content://test/other.json")
        shadowOf(resolver).registerInputStream(other, ByteArrayInputStream("{\"format\":\"other\"}".toByteArray()))
        start { activity ->
            val model = activity.model
            activity.startRestore()
            pick(activity, uri)
            // Three seeded examples plus the three restored profiles make 6.
            until { model.profiles.size == 6 }
            // drop(3) skips the seeded examples, because restored profiles come after them with
            // their archived flag and sent history.
            assertEquals(saved, model.profiles.drop(3).map { it to model.history[it.id]?.sent })
            activity.startRestore()
            pick(activity, other)
            until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.restore_not_backup) }
            // The refused file adds no profiles, so the count stays at 6.
            assertEquals(6, model.profiles.size)
        }
    }
}
