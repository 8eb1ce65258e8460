package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState

class ProfileSheetAction(
    val model: AppModel,
    val profileId: String,
    val onDone: () -> Unit,
    val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        // 0 duplicates the profile right after the source; any other id updates the profile
        // in place. Both call the done callback afterwards.
        val profileId = this.profileId
        val onDone = this.onDone
        val model = this.model
        when (this.classId) {
            0.toByte() -> {
                val profile: Profile? = model.byId(profileId)
                if (profile != null) {
                    val bands = profile.bands
                    val currentTimeMillis = System.currentTimeMillis()
                    // Every source band gets a fresh id; the map pairs old and new ids.
                    val newBandIds = bands.associate { it.id to AppModel.bandId() }
                    val newProfile = profile.copy(
                        id = AppModel.newId(),
                        name = profile.name.take(16) + " 2",
                        bands = bands.map { band: Band -> band.copy(newBandIds.getValue(band.id)) },
                        createdAt = currentTimeMillis,
                        updatedAt = currentTimeMillis,
                    )
                    val newId = newProfile.id
                    val profiles = model.profiles
                    // If the source is no longer in the list, indexOfFirst gives -1 and the copy
                    // is inserted at index 0.
                    val index = profiles.indexOfFirst { it.id == profileId }
                    profiles.add(index + 1, newProfile)
                    // The copy starts from the source's sent state, re-keyed to the new band ids.
                    val sent: EqState = model.history[profileId]?.sent ?: EqState(profile)
                    // Sent bands with no matching source band still get a fresh id, so no id is
                    // shared with the source.
                    val sentBands = sent.bands.map { band: Band -> band.copy(newBandIds[band.id] ?: AppModel.bandId()) }
                    model.setSent(newId, EqState(sentBands, sent.preampDb))
                    model.dirty[newId] = newProfile
                    model.scheduleState()
                }
                // Called even when the source profile was not found and nothing was copied.
                onDone.invoke()
            }

            else -> {
                model.update(profileId, { AppModel.cleared(it) })
                // The selected band resets to 0 only when the updated profile is the current one.
                if (profileId == model.currentId) {
                    model.selectedBand = 0
                    model.scheduleState()
                }
                onDone.invoke()
            }
        }
    }
}
