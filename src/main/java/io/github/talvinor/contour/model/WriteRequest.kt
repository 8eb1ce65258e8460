package io.github.talvinor.contour.model

/**
 * One queued write: the saved state, the pending profile changes and the history snapshot.
 */
internal data class WriteRequest(
    val state: SavedState,
    val changes: Map<String, ProfileWrite?>,
    val history: Map<String, ProfileHistory>,
)
