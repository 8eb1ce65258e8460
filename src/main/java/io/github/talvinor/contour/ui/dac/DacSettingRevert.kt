/*
 * Reverts a setting's shown value: it drops the entry for the setting id from values and, if saved
 * has a pair for that id, writes back the pair's second element.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.talvinor.contour.core.native_.DacSetting
import java.util.HashMap

internal class DacSettingRevert(
    private val keep: Boolean,
    private val values: SnapshotStateMap<String, Any?>,
    private val setting: DacSetting,
    private val saved: HashMap<String, Pair<*, *>>,
) : Function0<Unit> {
    override fun invoke() {
        // When keep is true, values is left untouched.
        if (keep) return
        val id = setting.id
        // Because the entry is removed first, an id with no saved pair is left with no entry at
        // all.
        values.remove(id)
        val previous = saved[id]
        if (previous != null) values[id] = previous.second
    }
}
