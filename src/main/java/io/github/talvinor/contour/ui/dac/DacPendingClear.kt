/*
 * Removes a setting's pending entry from map, keyed by the setting id, but only while that entry
 * still belongs to slot; the matching mapState entry is removed too if it still equals value.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.talvinor.contour.core.native_.DacSetting
import java.util.HashMap

internal class DacPendingClear(
    private val map: HashMap<String, Pair<Number, *>>,
    private val setting: DacSetting,
    private val slot: Int,
    private val mapState: SnapshotStateMap<String, Int>,
    private val value: Int,
) : Function0<Unit> {
    override fun invoke() {
        val id = setting.id
        val pending = map[id]
        // An entry tagged with another slot is left alone, e.g. a pending slot 4 with this slot 3
        // changes nothing.
        if (pending != null && pending.first.toInt() == slot) {
            map.remove(id)
            // A different value stored in mapState since then is kept.
            if (mapState[id] == value) mapState.remove(id)
        }
    }
}
