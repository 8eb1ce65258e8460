/*
 * Captures a profile's bands and preamp as a serializable value; load stores one as each profile's
 * sent baseline.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import kotlinx.serialization.Serializable

// Snapshot of a profile's bands and preamp.
@Serializable
data class EqState(
    val bands: List<Band>,
    val preampDb: Double? = null,
) {
    constructor(profile: Profile) : this(profile.bands, profile.preampDb)
}
