/*
 * Holds the arguments for one of two header composables and draws that header when called with a
 * composer and a flags value. The variant byte, set by the constructor that built the object,
 * decides how the untyped first, second and actions fields are cast back. Variant 0 casts them to
 * a profile, a sender and tune actions. Variant 1 casts them to a device controller, a set and
 * library actions. The model and flag go to either header unchanged.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.library.LibraryScreenKt
import io.github.talvinor.contour.usb.DeviceController

class TuneScreenKtExternalSyntheticLambda25 : Function2<Any?, Any?, Unit> {
    // 0 draws the tune header, 1 the library header.
    val variant: Byte
    val model: AppModel
    /**
     * Each constructor sets these fields together with variant, so the casts in invoke always
     * match the variant.
     */
    val first: Any
    val second: Any
    val actions: Any
    val flag: Boolean

    constructor(model: AppModel, profile: Profile, sender: Sender, actions: TuneActions, flag: Boolean) {
        variant = 0
        this.model = model
        first = profile
        second = sender
        this.actions = actions
        this.flag = flag
    }

    constructor(model: AppModel, controller: DeviceController, set: Set<*>, actions: LibraryActions, flag: Boolean, marker: Int) {
        variant = 1
        this.model = model
        first = controller
        second = set
        this.actions = actions
        this.flag = flag
    }

    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        when (variant.toInt()) {
            0 -> {
                val profile = first as Profile
                val sender = second as Sender
                val tuneActions = actions as TuneActions
                val composer = composerArg as GapComposer
                val flags = flagsArg as Int
                // The tune header runs only when shouldExecute allows it. Otherwise skipToGroupEnd
                // skips the group and keeps what was composed before.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    TuneScreenKt.Header(model, profile, sender, tuneActions, flag, composer, 520)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val controller = first as DeviceController
                val set = second as Set<*>
                val libraryActions = actions as LibraryActions
                val composer = composerArg as GapComposer
                // The library header has no skip check and is called on every invoke, with a fixed
                // value passed through updateChangedFlags.
                val updateChangedFlags = Updater.updateChangedFlags(73)
                LibraryScreenKt.LibraryHeader(model, controller, set, libraryActions, flag, composer, updateChangedFlags)
            }
        }
    }
}
