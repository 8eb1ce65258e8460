package io.github.talvinor.contour.model

import kotlinx.serialization.Serializable

/**
 * The library's state file: the profile order, the ids of deleted profiles whose files may still
 * be on disk, the profile last open and last sent, the selected band, and whether the examples
 * were seeded.
 */
@Serializable
data class SavedState(
    val order: List<String> = emptyList(),
    val deletedIds: Set<String> = emptySet(),
    val lastOpen: String? = null,
    val lastSent: String? = null,
    val lastBand: Int = 0,
    val seeded: Boolean = true,
)
