package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable

/** Saved library entry: a list of bands with an optional preamp. */
@Serializable
data class LibrarySaved(
    val bands: List<Band>,
    val preampDb: Double? = null,
)
