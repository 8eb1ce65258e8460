/*
 * Handles a value chosen for a DAC setting. In deferred mode the value is only stored in pending
 * under the setting id. Otherwise the value goes to send when the setting allows writes and the
 * link is CONNECTED; if not, the translated setting label is reported through onMessage. Both
 * non-deferred paths do nothing when the value equals the current selection.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

import java.util.HashMap

class DacScreenKtExternalSyntheticLambda3(private val deferred: Boolean, private val pending: SnapshotStateMap<String, Int?>, private val setting: DacSetting, private val deviceController: DeviceController, private val selected: Int?, private val onMessage: (String) -> Unit, private val translate: (String) -> String, private val writeStates: SnapshotStateMap<Any?, Any?>, private val writeCache: HashMap<Any?, Any?>, private val writeKey: String, private val ids: IntArray, private val context: Context) : Function1<Int, Unit> {
    override fun invoke(value2: Int) {
        // A deferred value replaces any earlier pending value for the same id, even when it equals
        // selected.
        if (deferred) {
            // Only remember the choice; it is written later
            pending[setting.id] = value2
        } else {
            if (setting.writeEnabled && deviceController.link == Link.CONNECTED) {
                // A null selection counts as different, so the first choice is always sent.
                if (selected == null || value2 != selected) {
                    send(deviceController, writeStates, writeCache, onMessage, writeKey, ids, context, setting, value2)
                }
            } else if (selected == null || value2 != selected) {
                // When writes are off or the link is not connected, the user gets the translated
                // label as a message and nothing is written.
                onMessage.invoke(translate.invoke(setting.label))
            }
        }
    }
}
