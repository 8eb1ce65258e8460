package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable

/** One EQ band: its id within the profile, filter type, frequency, gain, Q, and whether it plays. */
@Serializable
data class Band(
    @JvmField val id: String,
    @JvmField val type: FilterType,
    @JvmField val freqHz: Double,
    @JvmField val gainDb: Double,
    @JvmField val q: Double,
    @JvmField val enabled: Boolean,
)
