package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.ui.sheets.Sheet

/** Opens the edit sheet for [id]; the Boolean argument is ignored. */
class TuneEditLambda(
  private val id: String,
  private val sheetState: MutableState<Sheet?>,
) : Function1<Boolean, Unit> {
  /**
   * Parameter exists to fit Function1; the edit sheet opens regardless of its value.
   */
  override fun invoke(confirmed: Boolean) {
    sheetState.value = Sheet.Edit(id)
  }
}
