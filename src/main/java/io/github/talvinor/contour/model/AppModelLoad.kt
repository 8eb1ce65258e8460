package io.github.talvinor.contour.model

import android.util.Log
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.DacSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// load the profiles, reconcile order + last-open, expand history and clamp
internal suspend fun AppModel.load() {
    val result: Pair<SavedState?, List<Profile>> = try {
        withContext(Dispatchers.IO) { readLibrary() }
    } catch (e: Exception) {
        Log.e("ContourStore", "Library load failed", e)
        loadError = true
        loading = false
        // Returns before touching any state, so after a failure the in-memory lists stay as they
        // were and nothing is saved.
        return
    }
    val (state, loaded) = result

    // Restore the tombstones from the saved state.
    deletedIds.clear()
    deletedIds.addAll(state?.deletedIds ?: emptySet())
    // Example: order [b, a] with loaded a, b, c gives b, a, c; ids not in the order sort by id.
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
    selectedBand = state?.lastBand ?: 0
    lastSentId = state?.lastSent
    seeded = state?.seeded ?: true

    // Expand the history file onto the in-memory map — only for profiles that survived reconciliation.
    history.clear()
    // The explicit receiver is needed because this local val shadows the property of the same
    // name.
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
    // Writes only when tombstones exist; a null dirty entry marks that profile for removal.
    if (deletedIds.isNotEmpty()) enqueueWrite()
}

// after a short delay, enqueue a write
internal suspend fun AppModel.seedExamples() {
    delay(400)
    enqueueWrite()
}

/**
 * Falls back to the raw id when no setting has that id.
 */
internal fun dacSettingLabel(list: List<DacSetting>, id: String): String =
    list.firstOrNull { it.id == id }?.label ?: id
