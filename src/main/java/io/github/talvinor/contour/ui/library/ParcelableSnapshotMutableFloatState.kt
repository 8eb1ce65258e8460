package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

/**
 * A float snapshot state for [RowFx]'s fields: what mutableFloatStateOf makes, under the name the
 * runtime gives its own (package-private) class.
 */
class ParcelableSnapshotMutableFloatState(value: Float) : MutableFloatState by mutableFloatStateOf(value)
