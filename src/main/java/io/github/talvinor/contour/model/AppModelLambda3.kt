package io.github.talvinor.contour.model

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import io.github.talvinor.contour.core.Profile

/**
 * Several one-argument lambdas capturing a single flag, merged into one class;
 * [classId] selects which body runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
class AppModelLambda3(
  val classId: Byte,
  val flag: Boolean,
) : (Any?) -> Any? {
  /**
   * Ids other than 0 and 1 fall to the last branch, which is true when flag is set or the sheet is
   * not Hidden.
   */
  override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
    0 -> (p1 as Profile).copy(archived = flag)
    1 -> {
      (p1 as SemanticsPropertyReceiver).selected = flag
      Unit
    }
    else -> flag || (p1 as SheetValue) != SheetValue.Hidden
  }
}
