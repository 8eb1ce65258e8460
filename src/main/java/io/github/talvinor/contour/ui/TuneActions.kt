/*
 * Groups the Sender with the shared sheet state and holds no logic of its own.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet

class TuneActions(
  val sender: Sender,
  val sheetState: MutableState<Sheet?>,
)
