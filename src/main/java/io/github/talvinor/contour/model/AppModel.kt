package io.github.talvinor.contour.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.EqByEarJson
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.`LifecycleCoroutineScopeImpl$register$1`
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts
import io.github.talvinor.contour.ui.sheets.ProfileSheetAction
import io.github.talvinor.contour.usb.preampWithReverseClamping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The profile library: the profiles in their order, the open one and its selected band, each
 * profile's edit history and last-sent EQ, and deletions that can still be undone. Changes are
 * saved to [store] in the background, in the order they were made.
 */
@Suppress("UNCHECKED_CAST")
class AppModel(
    val store: ProfileStore,
    val names: ProfileNames,
    val scope: CoroutineScope,
    /** Runs on the load's thread before the library is read. */
    val beforeLoad: () -> Unit = {},
) 
{
    var loading by mutableStateOf(true)
    var loadError by mutableStateOf(false)
    /** The history [readLibrary] found, kept for [load]. */
    internal var loadedHistory: Map<String, ProfileHistory> = emptyMap()

    val profiles = mutableStateListOf<Profile>()
    val history = mutableStateMapOf<String, ProfileHistory>()
    var currentId by mutableStateOf<String?>(null)
    val current: Profile? by derivedStateOf(AppModelLambda10(this, 0) as () -> Profile?)
    val active: List<Profile> by derivedStateOf(AppModelLambda10(this, 1) as () -> List<Profile>)
    val archived: List<Profile> by derivedStateOf(AppModelLambda10(this, 2) as () -> List<Profile>)
    /** The open profile's bands; none when no profile is open. */
    val bands: List<Band> get() = current?.bands ?: emptyList()
    var selectedBand by mutableStateOf(0)
    var lastSentId by mutableStateOf<String?>(null)
    var seeded = true
    /** Counts each profile's setSent calls, so an undo of one can tell whether another came after. */
    val sentRevision = HashMap<String, Int>()
    /** A page for the pager to go to; the pager clears it. */
    var pageRequest by mutableStateOf<Int?>(null)
    var graphNotice by mutableStateOf<Pair<UiText, Long>?>(null)
    var notice by mutableStateOf<Notice?>(null)
    /** The device the profiles are edited for: the connected DAC's, or the last one's. */
    var protocol by mutableStateOf(DeviceTarget.MICRO)
    /** The device whose EQ an import is read for. */
    var importTarget by mutableStateOf(DeviceTarget.MICRO)

    /** Profiles changed since the last write; null marks a file to remove. */
    val dirty = HashMap<String, Profile?>()
    var saveError by mutableStateOf(false)
    var stateJob: Job? = null
    private var lastWrite: Job? = null

    /** Deletes waiting for their tombstone to be written. */
    val pendingDeletes = LinkedHashMap<String, () -> Unit>()
    var deleting by mutableStateOf(false)
    val deleteTimers = HashMap<String, Job>()
    /** Deleted profiles that can still be undone: the profile, its index and whether it was open. */
    val deleted = HashMap<String, Triple<Profile, Int, Boolean>>()
    val deletedIds = LinkedHashSet<String>()
    var recentlyDeleted by mutableStateOf<Profile?>(null)

    /** Set while a finger is down on the tune page, so one gesture makes one undo step. */
    var gestureOpen = false
    /** The profiles that have an undo entry from the open gesture. */
    val gestureRecorded = HashSet<String>()

    fun byId(id: String?): Profile? = profiles.firstOrNull { it.id == id }

    /** Whether [profile] is a bundled example as it was seeded. */
    fun isOriginalSeed(profile: Profile): Boolean {
        val shape = ProfileShape(
            profile.name, profile.subtitle, profile.icon, profile.archived, profile.preampDb,
            ArrayList(profile.bands.map { it.copy(id = "") }),
        )
        return EXAMPLES.indices.any { i ->
            shape == ProfileShape(
                names.matcher[i], "", EXAMPLES[i].first, false, null,
                ArrayList(EXAMPLES[i].second.map { it.copy(id = "") }),
            )
        }
    }

    /**
     * Adds a profile at the end of the library and opens it. Without a [name] it takes the first
     * default name no profile has.
     */
    fun create(
        bands: List<Band>,
        preampDb: Double?,
        name: String? = null,
        subtitle: String? = null,
        publish: Boolean = true,
    ): Profile {
        val now = System.currentTimeMillis()
        val shown = name ?: generateSequence(1) { it + 1 }.map { names.input(it) }.first { n -> profiles.none { it.name == n } }
        val profile = Profile(newId(), shown, subtitle ?: names.groupValues_, "", bands, preampDb, now, now)
        profiles.add(profile)
        dirty[profile.id] = profile
        choose(profile.id, publish)
        return profile
    }

    /** Opens the profile [id] at its first band; [publish] also asks for the tune page. */
    fun choose(id: String, publish: Boolean) {
        currentId = id
        selectedBand = 0
        clampSelection()
        scheduleState()
        if (publish) pageRequest = 0
    }

    /**
     * Replaces the profile [id] with what [transform] makes of it. A changed EQ leaves an undo
     * step; an unknown id or an unchanged profile changes nothing.
     */
    fun update(id: String?, transform: (Profile) -> Any?) {
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return
        val old = profiles[index]
        val new = transform(old) as Profile
        if (new == old) return
        if (EqState(new) != EqState(old)) record(old.id, EqState(old))
        val changed = new.copy(updatedAt = System.currentTimeMillis())
        profiles[index] = changed
        dirty[old.id] = changed
        clampSelection()
        scheduleState()
    }

    /** Pushes [state] on the profile's undo stack (at most 100 kept) and clears its redo stack. */
    fun record(id: String, state: EqState) {
        // Within one gesture only the first change is recorded.
        if (gestureOpen && !gestureRecorded.add(id)) return
        val h = history[id] ?: ProfileHistory()
        history[id] = h.copy(undo = (h.undo + state).takeLast(100), redo = emptyList())
    }

    fun endGesture() {
        gestureOpen = false
    }

    /** Sets the profile's bands and preamp to [state] without an undo step, as undo and redo do. */
    fun applyEq(id: String, state: EqState) {
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return
        val changed = profiles[index].copy(
            bands = state.bands, preampDb = state.preampDb, updatedAt = System.currentTimeMillis(),
        )
        profiles[index] = changed
        dirty[id] = changed
        clampSelection()
        scheduleState()
    }

    /** Records [state] as what the DAC holds for the profile [id]. */
    fun setSent(id: String, state: EqState?) {
        history[id] = (history[id] ?: ProfileHistory()).copy(sent = state)
        sentRevision[id] = (sentRevision[id] ?: 0) + 1
    }

    /**
     * Puts back [state] as sent for the profile [s], unless another setSent came after revision
     * [integer] or the profile is gone.
     */
    fun revertSent(s: String, integer: Int?, state: EqState?) {
        val model = this
        if (model.sentRevision[s] == integer && model.byId(s) != null) {
            model.setSent(s, state)
            model.saveStateNow()
        }
    }

    /** [p] with the EQ last sent for it, or as it is when none was sent. */
    fun savedProfile(p: Profile): Profile =
        history[p.id]?.sent?.let { p.copy(bands = it.bands, preampDb = it.preampDb) } ?: p

    fun canRevertToSent(p: Profile): Boolean {
        val sent = history[p.id]?.sent
        return sent != null && sent != EqState(p)
    }

    /** Keeps the selected band within the open profile's bands. */
    fun clampSelection() {
        val n = current?.bands?.size ?: 0
        selectedBand = selectedBand.coerceIn(0, maxOf(0, n - 1))
    }

    /** Moves the active profile [id] to [toIndex] among the active profiles; archived ones stay put. */
    fun moveActive(id: String, toIndex: Int) {
        val active = profiles.filter { !it.archived }.toMutableList()
        val from = active.indexOfFirst { it.id == id }
        if (from < 0 || toIndex !in active.indices || from == toIndex) return
        active.add(toIndex, active.removeAt(from))
        var next = 0
        for (i in profiles.indices) {
            if (!profiles[i].archived) profiles[i] = active[next++]
        }
        saveStateNow()
    }

    fun rename(id: String, name: String) = update(id) { it.copy(name = name) }

    /** Copies the profile [id], with new ids, right after it. */
    fun duplicate(id: String) = ProfileSheetAction(this, id, {}, 0).invoke()

    /** Sets the profile [id] back to a flat EQ. */
    fun clearEq(id: String) = ProfileSheetAction(this, id, {}, 1).invoke()

    /** Removes the open profile's band at [index]. */
    fun deleteBand(index: Int) = update(currentId) { p -> p.copy(bands = p.bands.filterIndexed { i, _ -> i != index }) }

    /** Adds a band of [type] (a peak when null) at 1 kHz with [gainDb] to the open profile, up to the device's band count, and selects it. */
    fun addBand(gainDb: Double, type: FilterType?) {
        val p = current ?: return
        if (p.bands.size >= protocol.caps.bands) return
        val band = onShelfGrid(passGainZero(Band(bandId(), type ?: FilterType.PEAK, 1000.0, gainDb, 0.71, true)))
        update(p.id) { it.copy(bands = it.bands + band) }
        selectedBand = p.bands.size
        scheduleState()
    }

    /** Puts [band] at [index] in the open profile, kept to what the band's type and the device allow. */
    fun setBand(index: Int, band: Band) = update(currentId) { p ->
        p.copy(bands = p.bands.toMutableList().also { it[index] = onShelfGrid(passGainZero(band)) })
    }

    /** Gives the selected band of the open profile the filter [type]. */
    fun setFilter(type: FilterType) {
        val band = current?.bands?.getOrNull(selectedBand) ?: return
        setBand(selectedBand, band.copy(type = type))
    }

    /** A shelf on a device with shelf limits kept within them; any other band as it is. */
    fun onShelfGrid(band: Band): Band {
        val caps = protocol.caps
        if (caps.shelfLimits == null || !Proven.isShelf(band.type)) return band
        return band.copy(gainDb = band.gainDb.coerceIn(caps.gainRange(band.type)), q = band.q.coerceIn(caps.qRange(band.type)))
    }

    /** The preamp shown for [profile]: its own, or the automatic one under the device's shelf form. */
    fun shownPreamp(profile: Profile): Double = profile.effectivePreampDb(protocol.caps.shelfForm)

    /** Whether the device takes [db] as the preamp for [bands]. */
    fun preampAccepted(bands: List<Band>, db: Double): Boolean =
        db.isFinite() && protocol.preampRefusal(bands, db) == null &&
            (protocol.preampRules != null || db in protocol.preampMin..protocol.preampMax)

    /**
     * Sets the open profile's preamp to [db] on the device's step, when the device takes it;
     * false leaves the profile as it was.
     */
    fun setPreamp(db: Double): Boolean {
        val p = current ?: return false
        var accepted = false
        update(p.id) { it.preampWithReverseClamping(this, db) { verdict -> accepted = verdict } }
        return accepted
    }

    /** The unrounded preamp a drag has reached, so moves smaller than the device's step add up. */
    private var preampDrag: Double? = null

    /**
     * Before a manual preamp change: with [forManual], an automatic preamp is pinned as the
     * profile's own (withPreampMode), so the change moves on from what the bar shows; without it
     * the preamp is automatic again where it can be. A drag's unrounded value starts again either way.
     */
    fun disengage(forManual: Boolean) {
        preampDrag = null
        val p = current ?: return
        if (!forManual || p.preampDb == null) update(p.id) { withPreampMode(it, auto = !forManual) }
    }

    /** A touch of a control that changes the library as it moves: the state is saved [pauseS] s after the last one. */
    fun touch(pauseS: Float) = scheduleState((pauseS * 1000).toLong())

    /**
     * Moves the open profile's manual preamp by [delta] widths of the preamp bar ([width] px),
     * the bar spanning the device's preamp range, and keeps it on the device's step and in range.
     * A bar not yet measured moves nothing.
     */
    fun nudge(delta: Float, width: Float): PreampNudge {
        val p = current ?: return PreampNudge(false, Double.NaN, 0)
        val old = p.preampDb ?: return PreampNudge(false, Double.NaN, 0)
        if (width <= 0f) return PreampNudge(false, old, 0)
        val min = protocol.preampMin
        val max = protocol.preampMax
        val moved = (preampDrag ?: old) + delta * (max - min)
        val dragged = moved.coerceIn(min, max)
        preampDrag = dragged
        val db = Preamp.floorTo(dragged, protocol.preampStep)
        val written = db != old && setPreamp(db)
        val now = current?.preampDb ?: old
        return PreampNudge(written, now, if (moved <= min) -1 else if (moved >= max) 1 else 0)
    }

    /** Shares the profile [id] as Filters.txt text through the system chooser. */
    fun share(context: Context, id: String) {
        val model = this
        val byId = model.byId(id)
        if (byId == null) {
            return
        }
        // A profile that no longer exists, or cannot be formatted, is skipped without a message.
        val textOrNull = runCatching {
            ApoText.formatProfile(byId, model.protocol.caps.shelfForm)
        }.getOrNull()
        if (textOrNull == null) {
            return
        }

        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, byId.name).putExtra(Intent.EXTRA_TEXT, textOrNull)

        context.startActivity(Intent.createChooser(intent, byId.name))
    }

    /**
     * Reads the EQ in the file [uri]: the JSON form when the text starts with a brace, Filters.txt
     * text otherwise. The second part tells what was skipped, or why nothing could be read.
     */
    suspend fun importFrom(context: Context, uri: Uri): Pair<ImportedEq, UiText?> {
        val incoming = withContext(Dispatchers.IO) {
            (`LifecycleCoroutineScopeImpl$register$1`(context, uri, null, 7) as suspend CoroutineScope.() -> Incoming)(this)
        }
        val text = incoming.payload ?: return Pair(ImportedEq(emptyList(), null), incoming.error)
        val eq = try {
            if (text.trimStart().startsWith("{")) EqByEarJson.parse(text) else ApoText.parse(text)
        } catch (e: Exception) {
            return Pair(ImportedEq(emptyList(), null), null)
        }
        return Pair(eq, if (eq.notes.isEmpty()) null else coreTexts(eq.notes))
    }

    fun setHeadphones(id: String, subtitle: String) = update(id) { it.copy(subtitle = subtitle) }

    fun setIcon(id: String, icon: String) = update(id) { it.copy(icon = icon) }

    /**
     * Takes the profile [id] out of the library, opening a neighbour in its place if it was open.
     * It can be undone until its timer ends.
     */
    fun finishDelete(id: String) {
        val model = this
        val deleteTimers = model.deleteTimers
        val profiles = model.profiles
        val index = profiles.indexOfFirst { it.id == id }
        // An unknown id changes nothing: no profile is removed, nothing is saved and no timer is
        // started.
        if (index >= 0) {
          val removed = profiles.removeAt(index)
          model.recentlyDeleted = removed
          val wasCurrent = model.currentId == id
          // Keyed by id, this keeps the removed profile, the index it held and whether it was
          // current.
          model.deleted[id] = Triple(removed, index, wasCurrent)
          model.deletedIds.add(id)
          if (wasCurrent) {
            // Prefer the next profile on the same shelf, then the previous one, then any active one.
            val next = profiles.drop(index).firstOrNull { it.archived == removed.archived }
              ?: profiles.take(index).lastOrNull { it.archived == removed.archived }
              ?: profiles.firstOrNull { !it.archived }
            // This is null when no profile is left on the same shelf and no active profile
            // remains.
            model.currentId = next?.id
            model.selectedBand = 0
            model.clampSelection()
          }
          // The removal is saved at once, before the delayed job below is started.
          model.saveStateNow()
          // Any earlier job for the same id is cancelled first, so deleteTimers holds at most one
          // live job per id.
          deleteTimers[id]?.cancel()
          deleteTimers[id] = model.scope.launch {
            // Once the undo window has passed, the deletion can no longer be undone and the
            // profile's file goes.
            delay(UNDO_WINDOW_MS)
            model.deleteTimers.remove(id)
            model.deleted.remove(id)
            model.dirty[id] = null
            model.enqueueWrite()
          }
        }
    }

    /** Saves the state at once, dropping a scheduled save. */
    fun saveStateNow() {
        AppModelLambda10(this, 4).invoke()
    }

    /** Saves the state after a short pause ([pauseMs]); a later call restarts the pause. */
    fun scheduleState(pauseMs: Long = 400) {
        stateJob?.cancel()
        stateJob = scope.launch { delayedWrite(pauseMs) }
    }

    /**
     * Writes the state, the history and the changed profiles in the background. Nothing is written
     * while the library is loading or failed to load, so a library that could not be read is never
     * overwritten.
     */
    fun enqueueWrite() {
        if (loading || loadError) return
        val request = WriteRequest(
            SavedState(
                profiles.map { it.id }, deletedIds + pendingDeletes.keys, currentId, lastSentId,
                selectedBand, seeded,
            ),
            HashMap(dirty),
            HashMap(history),
        )
        val previous = lastWrite
        // Each write waits for the one before, so the files end as the last request has them.
        lastWrite = scope.launch {
            previous?.join()
            val failed = withContext(Dispatchers.IO) {
                try {
                    for ((id, profile) in request.changes) {
                        if (profile == null) store.profileFile(id).delete() else store.save(profile)
                    }
                    store.stateFile.writeText(store.json.encodeToString(SavedState.serializer(), request.state))
                    store.historyFile.writeText(
                        store.json.encodeToString(HistoryFile.serializer(), HistoryFile(request.history)),
                    )
                    false
                } catch (e: Exception) {
                    Log.e("ContourStore", "Library save failed", e)
                    true
                }
            }
            applyWriteResult(request, failed)
        }
    }

    // Compared by value over all six fields; bands use list equality, so their elements' equals
    // decides.
    class ProfileShape(
        val name: String,
        val subtitle: String,
        val icon: String,
        val archived: Boolean,
        val preampDb: Double?,
        val bands: ArrayList<*>,
    ) {
        override fun equals(other: Any?): Boolean =
            this === other || (other is ProfileShape &&
                name == other.name && subtitle == other.subtitle && icon == other.icon &&
                archived == other.archived && preampDb == other.preampDb && bands == other.bands)

        /**
         * Matches equals; a null preampDb hashes as 0.
         */
        override fun hashCode(): Int {
            var h = name.hashCode()
            h = 31 * h + subtitle.hashCode(); h = 31 * h + icon.hashCode()
            h = 31 * h + archived.hashCode(); h = 31 * h + (preampDb?.hashCode() ?: 0)
            return 31 * h + bands.hashCode()
        }

        override fun toString(): String =
            "ProfileShape(name=$name, subtitle=$subtitle, icon=$icon, archived=$archived, preampDb=$preampDb, bands=$bands)"
    }

    // Changed carries the undo for what was sent; AlreadyThere carries none.
    sealed interface SentChange {
        class Changed(val undo: () -> Unit) : SentChange
        data object AlreadyThere : SentChange
    }

    companion object {
        /** How long a deletion can be undone. */
        const val UNDO_WINDOW_MS = 10_000L

        /**
         * The bundled examples, named by [ProfileNames.matcher] in the same order: each an icon
         * and its bands.
         */
        val EXAMPLES: List<Pair<String, List<Band>>> = listOf(
            "headphones" to listOf(
                Band("b1", FilterType.LOW_SHELF, 105.0, 3.0, 0.71, true),
                Band("b2", FilterType.HIGH_SHELF, 8000.0, -2.0, 0.71, true),
            ),
            "speaker" to listOf(
                Band("b1", FilterType.LOW_SHELF, 80.0, 6.0, 0.71, true),
            ),
            "mic" to listOf(
                Band("b1", FilterType.PEAK, 250.0, -2.0, 1.0, true),
                Band("b2", FilterType.PEAK, 3000.0, 2.5, 1.41, true),
            ),
        )

        private var lastIdTime = 0L

        /**
         * A new profile id. Ids sort in the order they were made (the load orders profiles the
         * saved order doesn't name by id): the time in hexadecimal, never the same twice in one
         * run, then a random part.
         */
        @Synchronized
        fun newId(): String {
            lastIdTime = maxOf(System.currentTimeMillis(), lastIdTime + 1)
            return "%012x-%s".format(lastIdTime, UUID.randomUUID().toString().take(8))
        }

        fun bandId(): String = UUID.randomUUID().toString()

        /** [band] with no gain when it is a pass filter, which has none. */
        fun passGainZero(band: Band): Band = if (Proven.isPass(band.type)) band.copy(gainDb = 0.0) else band

        /** [p] with a flat EQ: one 0 dB peak at 1 kHz, as a new profile starts, and the preamp automatic. */
        fun cleared(p: Profile): Profile =
            p.copy(bands = listOf(Band(bandId(), FilterType.PEAK, 1000.0, 0.0, 0.71, true)), preampDb = null)

        /** Whether [p] is already flat: every band a 0 dB peak and the preamp automatic. */
        fun isClear(p: Profile): Boolean =
            p.preampDb == null && p.bands.all { it.type == FilterType.PEAK && it.gainDb == 0.0 }
    }
}

/** What [AppModel.nudge] did: whether the preamp changed, the preamp now, and the end it stands at (-1, 1) or 0. */
class PreampNudge(val written: Boolean, val db: Double, val wall: Int)
