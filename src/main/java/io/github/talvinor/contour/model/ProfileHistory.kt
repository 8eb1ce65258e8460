package io.github.talvinor.contour.model

import kotlinx.serialization.Serializable

/**
 * A profile's edit history: the undo and redo stacks (newest last) and the EQ last sent to the
 * DAC. A profile without a sent baseline gets its own EQ as one when the library loads.
 */
@Serializable
data class ProfileHistory(
    val undo: List<EqState> = emptyList(),
    val redo: List<EqState> = emptyList(),
    val sent: EqState? = null,
)
