/*
 * Routes a new integer value for one DAC setting. When stored is true, the value is only written
 * into localValues under the setting's id. Otherwise the value is passed to send, together with
 * the controller, the pending map, extras, callback, name, ids, context and the setting.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.usb.DeviceController
import java.util.HashMap

class DacSettingHandler(
    private val stored: Boolean,
    private val localValues: SnapshotStateMap<Int, Int>,
    private val setting: DacSetting,
    private val controller: DeviceController,
    private val pending: SnapshotStateMap<Int, Int>,
    private val extras: HashMap<Any?, Any?>,
    private val callback: (Int) -> Unit,
    private val name: String,
    private val ids: IntArray,
    private val context: Context,
    private val classId: Byte
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // A classId of 0 and any other classId run the same steps.
        when (classId.toInt()) {
            0 -> {
                // On this path nothing goes to send; writing to the snapshot map is what lets
                // Compose readers of localValues pick up the value.
                if (stored) {
                    localValues[setting.id] = it
                } else {
                    send(controller, pending, extras, callback, name, ids, context, setting, it)
                }
                return
            }
            else -> {
                if (stored) {
                    localValues[setting.id] = it
                } else {
                    send(controller, pending, extras, callback, name, ids, context, setting, it)
                }
                return
            }
        }
    }
}
