package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet

import kotlinx.coroutines.CoroutineScope

/**
 * Library screen actions; feedback goes through [snackbar] in [scope].
 */
class LibraryActions(
  val sender: Sender,
  val sheetState: MutableState<Sheet?>,
  val model: AppModel,
  val confirmSyncState: MutableState<Boolean>,
  val snackbar: SnackbarHostState,
  val scope: CoroutineScope,
  val context: Context,
  val serviceState: MutableState<Boolean>,
  val licencesState: MutableState<Boolean>,
  val onBackup: () -> Unit,
) {
  fun overwriteSent(profile: Profile): Boolean {
    val id = profile.id
    // Looked up again by id so the stored profile is used, not the passed copy.
    val profile = model.byId(id)
    val change =
      if (profile == null) {
        AppModel.SentChange.AlreadyThere
      } else {
        val eq = EqState(profile)
        val prior = (model.history[id] ?: ProfileHistory()).sent
        // Sent state already matches, so nothing is recorded or saved.
        if (prior == eq) {
          AppModel.SentChange.AlreadyThere
        } else {
          model.setSent(id, eq)
          model.saveStateNow()
          // The undo keeps the revision and prior state read at this moment.
          val revision = model.sentRevision[id]
          AppModel.SentChange.Changed({ model.revertSent(id, revision, prior) })
        }
      }
    return sentChange(
      snackbar,
      scope,
      context,
      change,
      UiText.Res(R.string.library_saved, emptyList()),
    )
  }

  /**
   * Archiving applies at once; Undo clears the flag and closing otherwise does nothing.
   */
  fun archive(profile: Profile) {
    val id = profile.id
    model.update(id) { it.copy(archived = true) }
    undoable(
      snackbar,
      scope,
      context,
      UiText.Res(R.string.library_archived, listOf(profile.name)),
      { model.update(profile.id) { it.copy(archived = false) } },
      {},
    )
  }

  fun delete(profile: Profile) {
    val id = profile.id
    val idx =
      model.profiles.indexOfFirst(
        { it.id == id }
      ).takeIf { it >= 0 } ?: return
    // Unknown ids and ids already pending are ignored, so repeated taps register one finisher.
    if (id in model.pendingDeletes) return
    model.pendingDeletes[id] =
      {
        model.finishDelete(id)
      }
    // While set, syncAll does nothing.
    model.deleting = true
    model.saveStateNow()
  }

  /** The ids of the profiles picked by a long press; none picked means no selection. */
  val selectedIds = mutableStateOf<Set<String>>(emptySet())

  /** The service screen's flag, which the library's bottom bar sets. */
  val sheet: MutableState<Boolean> get() = serviceState

  /** The licences screen's flag, which the library's bottom bar sets. */
  val licences: MutableState<Boolean> get() = licencesState

  /** Opens the profile [id] at its first band and asks for the tune page. */
  fun open(id: String) = model.choose(id, true)

  /** Picks [profile] for the selection, or drops it when it is picked already. */
  fun toggleSelected(profile: Profile) {
    val ids = selectedIds.value
    selectedIds.value = if (profile.id in ids) ids - profile.id else ids + profile.id
  }

  /** Takes the profile's current EQ as its saved version, as Save does. */
  fun sync(profile: Profile) {
    overwriteSent(profile)
  }

  /** Puts the profile's saved version back in place of its EQ; the tune page's undo takes it back. */
  fun restoreSent(profile: Profile) = model.update(profile.id) { model.savedProfile(it) }

  /** Opens the edit sheet of [profile] once A/B is left. */
  fun edit(profile: Profile) = sender.leaveAb { sheetState.value = Sheet.Edit(profile.id) }

  /** Opens the new-profile sheet once A/B is left. */
  fun newProfile() = sender.leaveAb { sheetState.value = Sheet.New }

  /** Asks for confirmation before syncing, unless the library is busy or empty. */
  fun syncAll() {
    if (!model.loading && !model.loadError && !model.deleting && model.profiles.isNotEmpty()) {
      confirmSyncState.value = true
    }
  }
}
