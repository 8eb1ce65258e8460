/*
 * Cancels the profile's pending delete timer, then reinserts it from the model's deleted map; a
 * second call finds no entry there and does nothing.
 */
package io.github.talvinor.contour.ui

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

/** Puts a deleted [profile] back at its old position, restoring the selection if it was current. */
class ContourAppUndoAction(
  private val model: AppModel,
  private val profile: Profile,
) : Function0<Unit> {
  override fun invoke() {
    val id = profile.id
    model.deleteTimers.remove(id)?.cancel()
    val entry = model.deleted.remove(id)
    if (entry != null) {
      val (restored, index, wasCurrent) = entry
      if (model.recentlyDeleted?.id == id) {
        model.recentlyDeleted = null
      }
      model.deletedIds.remove(id)
      val profiles = model.profiles
      val size = profiles.size
      // Clamps a stale position: index 5 with three profiles left inserts at 3, the end, rather
      // than past the list.
      profiles.add(if (index > size) size else index, restored)
      model.dirty[id] = restored
      if (wasCurrent) {
        model.currentId = restored.id
        model.selectedBand = 0
        model.clampSelection()
      }
      model.saveStateNow()
    }
  }
}
