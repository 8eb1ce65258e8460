@file:Suppress("UNCHECKED_CAST")

package io.github.talvinor.contour

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.LibraryRead
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda10
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.AppConfig
import io.github.talvinor.contour.usb.DeviceController
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one screen: it makes the model, the DAC's controller, the sender and the DAC editor,
 * starts the library's load, reads an EQ file or text shared with or opened in the app, and runs
 * the document pickers for save .txt, backup and restore.
 */
class MainActivity : ComponentActivity() {
    lateinit var model: AppModel
    lateinit var device: DeviceController
    lateinit var sender: Sender
    lateinit var editor: DacEditor

    /** The page id the pager starts on (0 tune, 1 library, 2 DAC); null for the library. */
    var initialPage: Int? = null
    /** A sheet to open; the UI clears it once shown. */
    var sheetRequest by mutableStateOf<Sheet?>(null)
    /** EQ shared with or opened in the app, until the import dialog is done with it. */
    var incoming by mutableStateOf<Incoming?>(null)
    /** Dark or light whatever the system says; null follows the system. */
    var forcedDark by mutableStateOf<Boolean?>(null)
    /** A window width in dp and a font scale to show the app at; null for the device's own. */
    var emulate by mutableStateOf<Pair<Number, Number>?>(null)
    /** The profile whose Filters.txt the save picker is choosing a file for. */
    var pendingSaveId: String? = null

    private val saveTxt = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"), MainActivityExternalSyntheticLambda5(this, 0),
    )
    private val backup = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"), MainActivityExternalSyntheticLambda5(this, 1),
    )
    private val restore = registerForActivityResult(
        ActivityResultContracts.OpenDocument(), MainActivityExternalSyntheticLambda5(this, 2),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = AppModel(ProfileStore(filesDir), ProfileNames(this), lifecycleScope)
        device = DeviceController(this, AppConfig(applicationContext))
        sender = Sender(device, lifecycleScope)
        editor = DacEditor(model, device, lifecycleScope)
        applyReviewExtras(intent, true)
        AppModelLambda10(model, 3).invoke()
        // A recreated screen has read its intent already.
        if (savedInstanceState == null) readIncoming(intent)
        // The theme root (dark mode, system bars, density) over ContourApp.
        setContent { MainActivityExternalSyntheticLambda4(this, 0)() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIncoming(intent)
    }

    override fun onResume() {
        super.onResume()
        sender.foreground = true
    }

    override fun onPause() {
        sender.foreground = false
        super.onPause()
    }

    /** Reads what a VIEW or SEND intent brings, off the main thread, for the import dialog. */
    private fun readIncoming(intent: Intent) {
        val resolver = contentResolver
        lifecycleScope.launch {
            val read = withContext(
                Dispatchers.IO,
                `LifecycleCoroutineScopeImpl$register$1`(resolver, intent, null, 4) as suspend CoroutineScope.() -> Incoming?,
            )
            if (read != null) incoming = read
        }
    }

    /**
     * Applies the extras a start for review carries. [early], before the first frame: "dark"
     * (Boolean), "emulate" (a float array: width in dp, font scale) and "page" (the page id to
     * start on). After a clean load: "sheet", "new" or "edit" (the open profile), taken once.
     */
    fun applyReviewExtras(intent: Intent, early: Boolean) {
        if (early) {
            if (intent.hasExtra("dark")) forcedDark = intent.getBooleanExtra("dark", false)
            intent.getFloatArrayExtra("emulate")?.takeIf { it.size == 2 }?.let { emulate = Pair(it[0], it[1]) }
            if (intent.hasExtra("page")) initialPage = intent.getIntExtra("page", 1)
        } else {
            when (intent.getStringExtra("sheet")) {
                "new" -> sheetRequest = Sheet.New
                "edit" -> model.currentId?.let { sheetRequest = Sheet.Edit(it) }
            }
            intent.removeExtra("sheet")
        }
    }

    /** Asks where to save the profile [id] as [fileName]; the text is written once a file is chosen. */
    fun startSaveTxt(id: String, fileName: String) {
        pendingSaveId = id
        saveTxt.launch(fileName)
    }

    fun startBackup() {
        backup.launch("Contour backup ${LocalDate.now()}.json")
    }

    fun startRestore() {
        restore.launch(arrayOf("application/json", "application/octet-stream", "*/*"))
    }

    companion object {
        /** Outlives any one screen, so a save, backup or restore that has begun finishes. */
        val persistenceScope: CoroutineScope = MainScope()
    }
}

/**
 * Writes the profile [id] as Filters.txt text ([ApoText], under the device's shelf form) into the
 * document [uri] the picker made, once the library has loaded. A profile gone meanwhile, or a
 * failed write, leaves no file behind.
 */
internal suspend fun finishSaveTxt(id: String?, activity: MainActivity, resolver: ContentResolver, uri: Uri) {
    snapshotFlow { activity.model.loading }.first(MainActivityFinishBackup12(2, null, 0) as suspend (Boolean) -> Boolean)
    val model = activity.model
    val profile = model.byId(id)
    val text = profile?.let { runCatching { ApoText.formatProfile(it, model.protocol.caps.shelfForm) }.getOrNull() }
    val ok = text != null && withContext(Dispatchers.IO) { FinishBackupOk().writeText(resolver, uri, text) }
    if (!ok) withContext(Dispatchers.IO, MainActivityFinishBackup13(resolver, uri, null, 1) as suspend CoroutineScope.() -> Any?)
}

/**
 * Adds the profiles of the backup in [uri] to the library, once it has loaded, each with what was
 * last sent for it. A file that is no backup, too big or unreadable is refused with its message.
 */
internal suspend fun finishRestore(activity: MainActivity, resolver: ContentResolver, uri: Uri) {
    val read = withContext(
        Dispatchers.IO,
        `LifecycleCoroutineScopeImpl$register$1`(resolver, uri, null, 2) as suspend CoroutineScope.() -> Pair<LibraryRead.Library?, UiText?>,
    )
    val library = read.first
    if (library == null) {
        Toast.makeText(activity, read.second?.resolve(activity), Toast.LENGTH_SHORT).show()
        return
    }
    snapshotFlow { activity.model.loading }.first(MainActivityFinishBackup12(2, null, 1) as suspend (Boolean) -> Boolean)
    val model = activity.model
    // A library that failed to load is never written over.
    if (model.loadError) return
    for (entry in library.entries) {
        val id = entry.profile.id
        // A profile keeps its id unless the library holds or has deleted one like it, or it
        // can't name a file.
        val taken = model.byId(id) != null || id in model.deletedIds || !model.store.safeId.matches(id)
        val profile = if (taken) entry.profile.copy(id = AppModel.newId()) else entry.profile
        model.profiles.add(profile)
        model.dirty[profile.id] = profile
        val saved = entry.saved
        model.history[profile.id] = ProfileHistory(sent = if (saved != null) EqState(saved.bands, saved.preampDb) else EqState(profile))
    }
    model.saveStateNow()
}
