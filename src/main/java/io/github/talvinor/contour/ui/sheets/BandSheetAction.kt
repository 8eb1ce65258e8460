package io.github.talvinor.contour.ui.sheets

import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda0`
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

// Band actions: each acts only if the current profile and the band at the index are still
// the ones in the pair, then calls the done callback. 0 updates the band, any other id deletes it.
class BandSheetAction(
    val model: AppModel,
    val index: Int,
    val pair: Pair<String, String>,
    val onDone: () -> Unit,
    val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        val onDone: () -> Unit = this.onDone
        val pair = this.pair
        val index = this.index
        val model: AppModel = this.model
        when (classId) {
            0.toByte() -> {
                val current: Profile? = model.current
                // With no current profile the id is null and never equals the stored id, so
                // nothing is changed.
                if (current?.id == pair.first) {
                    // getOrNull turns an index that is out of range after an edit into null, which
                    // then fails the band id check.
                    val band: Band? = current?.bands?.getOrNull(index)
                    if (band?.id == pair.second) {
                        model.update(model.currentId, `FocusOwnerImpl$$ExternalSyntheticLambda0`(index, 10.toByte()))
                    }
                }
                onDone.invoke()
            }
            else -> {
                val current2: Profile? = model.current
                if (current2?.id == pair.first) {
                    val band2: Band? = current2?.bands?.getOrNull(index)
                    if (band2?.id == pair.second) {
                        // Removes by position only, which is why the id checks above must pass
                        // first.
                        model.deleteBand(index)
                    }
                }
                onDone.invoke()
            }
        }
    }
}
