/*
 * Captures an id and the sheet state so that opening its edit sheet can be passed as a callback.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.ui.sheets.Sheet

/** Opens the edit sheet for [id]. */
class TuneEditLambda(
  private val id: String,
  private val sheetState: MutableState<Sheet?>,
) : () -> Unit {
  override fun invoke() {
    sheetState.value = Sheet.Edit(id)
  }
}
