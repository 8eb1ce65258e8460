package io.github.talvinor.contour.model

import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.ui.focus.FocusOwnerImpl
import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda1`
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.BeyondBoundsLayout
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.platform.AndroidComposeView
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.tune.TuneScreenKtExternalSyntheticLambda55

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

  /**
   * This constructor always selects body 2, the focus search.
   */
  constructor(
    node: FocusTargetNode,
    node1: FocusTargetNode,
    rect: Rect,
    number: Int,
    lambda: `FocusOwnerImpl$$ExternalSyntheticLambda1`,
  ) : this(2, number, node, node1, rect, lambda)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    when (classId.toInt()) {
      0 -> {
        val model = first as AppModel
        val profileId = second as String
        val bandId = third as String
        val transform = fourth as TuneScreenKtExternalSyntheticLambda55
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
      1 -> {
        val placeables = first as Array<Placeable>
        val policy = second as ColumnMeasurePolicy
        val measureScope = third as MeasureScope
        val positions = fourth as IntArray
        val placementScope = p1 as Placeable.PlacementScope
        for ((i, placeable) in placeables.withIndex()) {
          val data = placeable.parentData as? RowColumnParentData
          val layoutDirection = measureScope.layoutDirection
          val crossAxisAlignment = data?.crossAxisAlignment
          // A child's own cross-axis alignment takes precedence over the column's
          // horizontalAlignment. number is the space both alignments place within.
          val x = if (crossAxisAlignment != null) {
            crossAxisAlignment.`align$foundation_layout`(number, placeable.width, layoutDirection)
          } else {
            policy.horizontalAlignment.align(placeable.width, number, layoutDirection)
          }
          with(placementScope) {
            // positions must have an entry for every placeable, at the same index.
            placeable.place(x, positions[i])
          }
        }
        return Unit
      }
      else -> {
        val node = first as FocusTargetNode
        val node1 = second as FocusTargetNode
        val rect = third as Rect
        val lambda = fourth as `FocusOwnerImpl$$ExternalSyntheticLambda1`
        val scope = p1 as BeyondBoundsLayout.BeyondBoundsScope
        val owner = (HitTestResultKt.requireOwner(node1) as AndroidComposeView).focusOwner as FocusOwnerImpl
        // If focus has moved off node, the answer is true and no search is done.
        if (node !== owner.activeFocusTargetNode) {
          return true
        }
        val found = FocusTraversalKt.searchChildren_4C6V_qg_2(number, lambda, node1, rect)
        // The result is null only when nothing was found and more content remains to lay out.
        // Otherwise it is the search result.
        return if (found || !scope.hasMoreContent) found else null
      }
    }
  }
}
