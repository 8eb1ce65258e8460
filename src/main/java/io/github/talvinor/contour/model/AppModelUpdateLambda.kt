package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import kotlin.math.ceil
import kotlin.math.floor

// The callback's own value is ignored; the captured mode is applied to the current profile.
internal fun AppModel.preampModeCallback(auto: Boolean): (Boolean) -> Unit = {
    update(currentId) { profile -> withPreampMode(profile, auto) }
}

/**
 * Auto clears the manual preamp; manual pins one, preferring a value the device's own preamp rules
 * would reproduce.
 */
internal fun AppModel.withPreampMode(profile: Profile, auto: Boolean): Profile {
    val bands = profile.bands
    if (auto) {
        // The manual preamp is only dropped when the automatic one can be computed.
        if (runCatching { shownPreamp(profile.copy(preampDb = null)) }.isSuccess) {
            return profile.copy(preampDb = null)
        }
        return profile
    }
    // If automatic preamp is refused for these bands, the profile stays unchanged and no manual
    // value is pinned.
    if (protocol.autoRefusal(bands) != null) {
        return profile
    }
    val target = protocol
    val rules = target.preampRules
    var preamp: Double? = null
    if (rules != null) {
        val devicePreamp = runCatching { rules.devicePreamp(bands, null) }.getOrNull()
        if (devicePreamp != null) {
            // First tenth-of-a-dB value that, shifted by the shelf offset, floors to the device preamp.
            val first = ceil((devicePreamp - rules.shelfOffset(bands) - 1e-6) * 10.0).toLong()
            // E.g. device -3, offset 0.25: first is -32, so the candidate is -3.2, and floor(0.25
            // - 3.2) = -3 matches. Four steps absorb rounding.
            for (step in first..first + 3) {
                val candidate = step / 10.0
                if (floor(rules.shelfOffset(bands) + candidate + 1e-6).toInt() == devicePreamp) {
                    preamp = candidate
                    break
                }
            }
        }
    }
    // When no candidate matched, or rules are absent or fail, the shown preamp is floored to the
    // protocol step.
    if (preamp == null) {
        preamp = runCatching { Preamp.floorTo(shownPreamp(profile), protocol.preampStep) }.getOrNull()
    }
    return if (preamp != null) profile.copy(preampDb = preamp) else profile
}
