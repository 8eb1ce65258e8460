package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import androidx.compose.ui.layout.BeyondBoundsLayout
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable

/**
 * Several one-argument lambdas capturing four values and an int, merged into one class;
 * [classId] selects which body runs.
 */
class AppModelLambda8(
  val classId: Byte,
  val number: Int,
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val fourth: Any?,
) : (Any?) -> Any? {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (classId.toInt()) {
      0 -> {
        val model = first as AppModel
        val profileId = second as String
        val bandId = third as String
        val transform = fourth as (Band) -> Any?
        var profile = p1 as Profile
        val bands = profile.bands
        // Edits to a profile that is no longer current leave it unchanged.
        if (model.currentId == profileId) {
          // Only edit the band if it is still the one the edit was started on.
          if (bands.getOrNull(number)?.id == bandId) {
            // The bands are copied, so the edit builds a new list and the old profile's list stays
            // as it was.
            val list = ArrayList(bands)
            // passGainZero runs on the edited band first, and onShelfGrid runs on its result.
            list[number] = model.onShelfGrid(AppModel.passGainZero(transform.invoke(list[number]) as Band))
            profile = profile.copy(bands = list)
          }
        }
        return profile
      }
      else -> error("no body $classId")
    }
  }
}
