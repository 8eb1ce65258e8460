/*
 * DacEditor keeps the app's profiles in step with what a connected DAC holds in its slots. The
 * init block routes the device's connect and scan reads here. A connect read opens the matching
 * profile, or creates one from the imported EQ; a scan read only renames a matched profile. A
 * collector on the active preset index reopens the profile when the device changes preset. The
 * lookup in find tries a stored slot link before content matching, and open records that link
 * after choosing, so later lookups for that slot can take the fast path.
 */
package io.github.talvinor.contour.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DacSnapshot
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DacEditor(
    val model: AppModel,
    val device: DeviceController,
    val scope: CoroutineScope,
) {
    init {
        device.onConnectRead = { snapshot -> connectRead(snapshot) }
        device.onScanRead = { snapshot -> scanRead(snapshot) }
        // Re-open the matching profile whenever the device switches its active preset.
        scope.launch {
            snapshotFlow { (device.snapshot?.familyState as? FamilyState.Dusk)?.snapshot?.activeIndex }
                .filterNotNull()
                .collect {
                    val snap = device.snapshot
                    // Preset changes are ignored while profiles are loading or after a load error.
                    if (snap != null && !model.loading && !model.loadError) {
                        val c = device.contentOf(snap)
                        val current = model.current
                        // Only reopen when the current profile is not already what the slot holds;
                        // otherwise a preset change would re-choose an identical profile.
                        if (c != null && (current == null || !c.holds(current))) {
                            open(c, snap, publish = false)
                        }
                    }
                }
        }
    }

    private fun connectRead(snapshot: DacSnapshot) {
        if (!model.loading) {
            openConnected(snapshot)
        } else {
            // Wait until the model has finished loading, then open the current snapshot.
            scope.launch {
                // This suspends until loading ends, then reads device.snapshot again rather than
                // the captured one, so the latest read is opened.
                snapshotFlow { model.loading }.first { !it }
                device.snapshot?.let { openConnected(it) }
            }
        }
    }

    private fun scanRead(snapshot: DacSnapshot) {
        // Scan reads never open or create a profile; they only rename a match found with anySlot
        // set.
        device.contentOf(snapshot)?.let { c -> find(c, anySlot = true)?.let { nameAfterSlot(it, c) } }
    }

    /**
     * A link record is trusted only if its fingerprint equals the content's and the profile still
     * exists; otherwise it is deleted and matching falls back to content.
     */
    fun find(c: DeviceController.SlotContent, anySlot: Boolean): String? {
        c.slot?.let { slot ->
            // Stored link record: profile id and slot fingerprint, separated by a newline.
            device.recordPrefs.getString(device.linkKey(slot), null)?.split('\n', limit = 2)
                ?.takeIf { it.size == 2 }?.let { (id, printed) ->
                    if (printed == c.fingerprint && model.byId(id) != null) return id
                    device.recordPrefs.edit().remove(device.linkKey(slot)).apply()
                }
        }
        // Live matches rank before saved-version matches, then names sort case-insensitively, so
        // "alpha" comes before "Beta".
        return model.active.filter { p ->
            c.holds(p) || (anySlot && c.holds(model.savedProfile(p)))
        }.sortedWith(compareByDescending<Profile> { c.holds(it) }.thenBy { it.name.lowercase() })
            .firstOrNull()?.id
    }

    fun nameAfterSlot(id: String, c: DeviceController.SlotContent) {
        val slotName = c.name ?: return
        val p = model.byId(id) ?: return
        // Skip when the name already matches or the profile is outside the groupValues_ subtitle.
        if (p.name == slotName || p.subtitle != model.names.groupValues_) return
        // Only rename profiles that still carry an auto-generated default name.
        if ((1..(model.profiles.size + 100)).none { model.names.input(it) == p.name }) return
        model.update(id) { it.copy(name = slotName) }
    }

    fun open(
        c: DeviceController.SlotContent,
        snapshot: DacSnapshot?,
        publish: Boolean,
    ): Boolean {
        // anySlot is false only for a Dusk state with onCustom false; a null snapshot gives true.
        val existing = find(
            c,
            anySlot = (snapshot?.familyState as? FamilyState.Dusk)?.onCustom != false,
        )
        val id = existing ?: run {
            // Without a snapshot there is nothing to import, so no profile can be created.
            val snap = snapshot ?: return false
            val ready = when (val di = snap.importExact()) {
                is DacImport.Ready -> di
                is DacImport.Rejected -> {
                    val text = UiText.Res(R.string.from_dac_rejected, listOf(DacSnapshot.refusalText(di)))
                    model.notice = Notice(text)
                    return false
                }
            }
            val eq = ready.eq
            // The name comes from the slot name, then its label, then the catalog preset name when
            // a Dusk device is on a stock preset with bands.
            val name = c.name ?: c.label ?: (snap.familyState as? FamilyState.Dusk)
                ?.takeIf { !it.onCustom && it.presetBands != null }
                ?.let { MoondropGen1Catalog.Model.presetName(it.snapshot.activeIndex) }
            val n = eq.bands.size
            val reroll = ready.warning?.let { UiText.Core(it) }
            // Four plural messages cover whether a name and an import warning exist; n is the band
            // count.
            val notice: UiText = when {
                name != null && reroll != null ->
                    UiText.Plural(
                        R.plurals.from_dac_notice_name_warning,
                        n,
                        listOf(name, n, reroll),
                    )

                name != null -> UiText.Plural(R.plurals.from_dac_notice_name, n, listOf(name, n))

                reroll != null -> UiText.Plural(R.plurals.from_dac_notice_warning, n, listOf(n, reroll))

                else -> UiText.Plural(R.plurals.from_dac_notice, n, listOf(n))
            }
            // The notice is paired with System.nanoTime when it is set.
            model.create(eq.bands, eq.preampDb, name, model.names.groupValues_, publish).also {
                model.graphNotice = notice to System.nanoTime()
            }.id
        }
        // Naming runs before choosing, for both found and created profiles.
        nameAfterSlot(id, c)
        model.choose(id, publish)
        // Contents without a slot leave no link record.
        c.slot?.let { device.setLink(it, id, c.fingerprint) }
        return true
    }

    /** The slot picked on the slot row. */
    var selectedSlot by mutableStateOf<Int?>(null)
        private set

    /** Switches the DAC to [slot] and opens what it holds there. */
    fun selectSlot(slot: Int) {
        selectedSlot = slot
        scope.launch {
            // A null read means the switch produced nothing, so nothing is opened.
            val read = device.switchSlot(slot) ?: return@launch
            device.contentOf(read)?.let { open(it, read, publish = false) }
        }
    }

    fun openConnected(snapshot: DacSnapshot) {
        if (model.loadError) return
        val c = device.contentOf(snapshot) ?: return
        // With the slot picker on, slotless content is opened only when it is marked unknownUser.
        if (device.slotPicker && c.slot == null && !c.unknownUser) return
        open(c, snapshot, publish = false)
    }
}
