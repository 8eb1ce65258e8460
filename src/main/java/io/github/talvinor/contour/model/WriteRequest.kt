package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile

/**
 * One queued write: the saved state, the pending profile changes and the history snapshot.
 */
internal data class WriteRequest(
    val state: SavedState,
    val changes: Map<String, Profile?>,
    val history: Map<String, ProfileHistory>,
)
