/*
 * Shape of the history file; a missing profiles key decodes as empty.
 */
package io.github.talvinor.contour.model

import kotlinx.serialization.Serializable

@Serializable
internal data class HistoryFile(
    val profiles: Map<String, ProfileHistory> = emptyMap(),
)
