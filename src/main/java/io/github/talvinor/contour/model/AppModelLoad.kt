/*
 * Loads the stored profile library into the app model and records the outcome of finished writes.
 * load runs readLibrary on the IO dispatcher. readLibrary reads the state file, the history file
 * and each profile file, and throws on inconsistent state; it returns the state and profiles and
 * leaves the history in loadedHistory. load then orders the profiles, restores the selection and
 * tombstones, merges the history, saves the state and queues removal of tombstoned files.
 * applyWriteResult takes a finished write request and clears only the dirty entries that this
 * write covered.
 */
package io.github.talvinor.contour.model

import android.util.Log
import io.github.talvinor.contour.core.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.File
import io.github.talvinor.contour.core.native_.DacSetting

// load the profiles, reconcile order + last-open, expand history and clamp
internal suspend fun AppModel.load() {
    // Any exception from readLibrary lands here, including its error() checks, and the profile
    // list is left as it was.
    val result: Pair<SavedState?, List<Profile>> = try {
        withContext(Dispatchers.IO) { readLibrary() }
    } catch (e: Exception) {
        Log.e("ContourStore", "Library load failed", e)
        loadError = true
        loading = false
        return
    }
    val (state, loaded) = result

    // Restore the tombstones from the saved state.
    deletedIds.clear()
    deletedIds.addAll(state?.deletedIds ?: emptySet())
    // The sort key is the id's position in the saved order; ids absent from it map to
    // Int.MAX_VALUE, and ties break by id. Loaded profiles a, c, b with order [b, a] come out as
    // b, a, c.
    val order = state?.order ?: emptyList()
    // Profiles missing from the saved order go last.
    val reversed = loaded.sortedWith(
        compareBy<Profile>({ order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.id })
    )
    profiles.clear()
    profiles.addAll(reversed)
    // Remembered open profile must still exist; otherwise fall back to the first non-archived profile,
    // or to none.
    val remembered = state?.lastOpen?.takeIf { id -> reversed.any { it.id == id } }
    currentId = remembered ?: reversed.firstOrNull { !it.archived }?.id
    // With no saved state, band 0 is selected and seeded defaults to true.
    selectedBand = state?.lastBand ?: 0
    lastSentId = state?.lastSent
    seeded = state?.seeded ?: true

    // Expand the history file onto the in-memory map — only for profiles that survived reconciliation.
    history.clear()
    // readLibrary set this map on the model earlier in this same load.
    val loadedHistory = this@load.loadedHistory
    history.putAll(loadedHistory.filterKeys { id -> reversed.any { it.id == id } })
    // A profile without a `sent` baseline adopts its current shape; an existing record keeps its
    // other fields.
    for (profile in reversed) {
        if (history[profile.id]?.sent == null) {
            history[profile.id] = (history[profile.id] ?: ProfileHistory()).copy(sent = EqState(profile))
        }
    }
    clampSelection()

    loading = false
    saveStateNow()
    // Strip any tombstoned profiles still on disk.
    for (id in deletedIds) dirty[id] = null
    // A null value in dirty marks that id for removal, and a single write is queued only when at
    // least one tombstone exists.
    if (deletedIds.isNotEmpty()) enqueueWrite()
}

// after a short delay, enqueue a write
internal suspend fun AppModel.delayedWrite(pauseMs: Long) {
    // delay is cancellable, so cancelling the caller during the pause means no write is queued.
    delay(pauseMs)
    enqueueWrite()
}

/**
 * On failure only saveError changes, so every dirty entry stays pending. On success an entry is
 * dropped only if it still equals what this request wrote; an edit made after the request was
 * built keeps its key dirty.
 */
internal fun AppModel.applyWriteResult(request: WriteRequest, failed: Boolean) {
    if (failed) {
        saveError = true
    } else {
        for ((key, value) in request.changes) {
            if (dirty.containsKey(key) && dirty[key] == value) {
                dirty.remove(key)
            }
        }
        saveError = false
        // Each tombstone that reached disk runs and removes its pending-delete callback, and
        // deleting stays true while any callback remains.
        for (id in request.state.deletedIds) {
            pendingDeletes.remove(id)?.invoke()
        }
        deleting = pendingDeletes.isNotEmpty()
    }
}

/**
 * Storage, state or profile inconsistencies throw through error(), so load stops without replacing
 * the profiles. Unreadable history falls back to an empty or partial map instead.
 */
internal fun AppModel.readLibrary(): Pair<SavedState?, List<Profile>> {
    val appModel = this
    appModel.beforeLoad.invoke()
    val contourStore: ProfileStore = appModel.store
    val file: File = contourStore.root
    if (!file.isDirectory || file.listFiles() == null) {
        error("Cannot read app storage")
    }
    val file2 = contourStore.stateFile
    contourStore.confined(file2, file)
    // A missing state file yields null, and null is what enables the duplicate-id check and the
    // example seeding below.
    val savedState = if (file2.exists()) contourStore.json.decodeFromString<SavedState>(
        file2.readText()
    ) else null
    if (savedState != null) {
        val list = savedState.deletedIds
        val list2 = savedState.order
        for (str in (list2 + list + listOfNotNull(savedState.lastOpen, savedState.lastSent)).asSequence()) {
            contourStore.validate(str)
        }
        if (list2.size != list2.toSet().size) {
            error("Duplicate ids in state order")
        }
        // Every profile the saved order still lists must exist on disk.
        for (str2 in list2.filter { !list.contains(it) }) {
            if (!contourStore.profileFile(str2).isFile()) {
                error("Missing profile " + str2 + "; state preserved")
            }
        }
    }
    val matcher = contourStore.safeId
    val json: Json = contourStore.json
    var profiles: Map<String, ProfileHistory>
    try {
        val file3 = contourStore.historyFile
        contourStore.confined(file3, file)
        if (file3.exists()) {
            val text = file3.readText()
            try {
                profiles = json.decodeFromString<HistoryFile>(text).profiles.filterKeys {
                    matcher.matches(it)
                }
            } catch (e: Exception) {
                Log.w("ContourStore", "Edit history not readable as a whole; keeping a copy and reading it profile by profile", e)
                try {
                    // A failed copy is ignored so salvage still runs; File.copyTo refuses to
                    // overwrite, so this happens when history.unreadable.json already exists.
                    val file4 = File(file, "history.unreadable.json")
                    contourStore.confined(file4, file)
                    file3.copyTo(file4)
                } catch (unused: Throwable) {
                }
                // Each entry under "profiles" is decoded on its own, and any entry that fails is
                // dropped. If the text holds no profiles object, the original error is rethrown
                // and the outer catch starts with empty history.
                profiles = ((json.decodeFromString<JsonElement>(text) as? JsonObject)?.get("profiles") as? JsonObject)?.let { jsonObject ->
                    jsonObject.entries.mapNotNull { (str, value) ->
                        if (!matcher.matches(str)) {
                            null
                        } else {
                            try {
                                Pair(
                                    str, json.decodeFromJsonElement<ProfileHistory>(value)
                                )
                            } catch (unused: Throwable) {
                                null
                            }
                        }
                    }.toMap()
                } ?: throw e
            }
        } else {
            profiles = emptyMap()
        }
    } catch (e2: Exception) {
        Log.w("ContourStore", "Edit history unreadable; starting empty", e2)
        profiles = emptyMap()
    }
    appModel.loadedHistory = profiles
    val set = savedState?.deletedIds ?: emptySet()
    val file5 = contourStore.dir
    for (str3 in set) {
        contourStore.validate(str3)
    }
    var listFiles: Array<File>
    if (file5.exists()) {
        // The profiles directory must sit directly under the canonical root, so a link that points
        // elsewhere stops the load.
        if (file5.canonicalFile.parentFile != contourStore.root.canonicalFile) {
            error("Profiles path escapes app directory")
        }
        listFiles = file5.listFiles() ?: error("Cannot list profiles")
    } else {
        listFiles = emptyArray()
    }
    val profiles2: MutableList<File> = ArrayList()
    for (file6 in listFiles) {
        if (file6.name.endsWith(".json")) {
            profiles2.add(file6)
        }
    }
    val profiles3: MutableList<Profile> = ArrayList()
    for (file7 in profiles2) {
        val name = file7.name
        val substring =
            if (name.endsWith(".json")) name.substring(0, name.length - ".json".length) else name
        val file8 = contourStore.profileFile(substring)
        val profileDecodeFromString =
            if (set.contains(substring)) null else contourStore.json.decodeFromString<Profile>(file8.readText())
        if (profileDecodeFromString != null && profileDecodeFromString.id != substring) {
            error("Profile id does not match file $substring")
        }
        if (profileDecodeFromString != null) {
            profiles3.add(profileDecodeFromString)
        }
    }
    if (savedState == null) {
        if (profiles3.size != profiles3.map { it.id }.toSet().size) {
            error("Duplicate profile ids; library preserved")
        }
    }

    // Without saved state, a library holding nothing but original seeds gets missing bundled examples back.
    if (savedState == null && (profiles3.isEmpty() || profiles3.all { appModel.isOriginalSeed(it) })) {
        // Seeding matches profiles by name, so two profiles that share a name would make the match
        // ambiguous; the load stops instead.
        if (profiles3.size != profiles3.map { it.name }.toSet().size) {
            error("Duplicate seed roles; library preserved")
        }
    }
    var library: List<Profile> = profiles3
    if (savedState == null && (profiles3.isEmpty() || profiles3.all { appModel.isOriginalSeed(it) })) {
        val now = System.currentTimeMillis()
        // Each example gets a fresh id, the name at the same index in names.matcher, and bands
        // copied with fresh band ids. The last argument is now plus the index, so it differs for
        // each seed.
        val seeds = AppModel.EXAMPLES.mapIndexed { index, pair ->
            Profile(
                AppModel.newId(), appModel.names.matcher[index], "", pair.first,
                pair.second.map { it.copy(AppModel.bandId()) }, null,
                now, now + index
            )
        }
        for (seed in seeds) {
            // Only examples whose name is absent are saved and appended, and existing profiles are
            // left untouched.
            if (library.none { it.name == seed.name }) {
                contourStore.save(seed)
                library = library + seed
            }
        }
        // Keep the bundled examples' order; any other profile follows them.
        library = seeds.map { seed -> library.first { it.name == seed.name } } +
            library.filter { p -> seeds.none { it.name == p.name } }
    }
    // In the seeded case the list opens with one profile per example, in example order, taking the
    // one already on disk when the name matches. With examples A, B and only B present, the list
    // is the new A, the existing B, then any others.
    return Pair(savedState, library)
}
