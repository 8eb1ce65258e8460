/*
 * Builds capability variants of the generated CRINEAR_PROTOCOL_MAX entry by overriding the gain
 * range, the pass filter types and the documented-only flag. The two presets are computed when the
 * object is first accessed.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices

internal object ProtocolMax {
    /**
     * Setting candidate widens the gain range to ±12 dB instead of ±10. Setting filters adds
     * LOW_PASS and HIGH_PASS to the generated types; otherwise both are removed.
     */
    fun capabilities(filters: Boolean, candidate: Boolean, docOnly: Boolean) = GeneratedDevices.CRINEAR_PROTOCOL_MAX.caps().copy(
        gainMinDb = if (candidate) -12.0 else -10.0,
        gainMaxDb = if (candidate) 12.0 else 10.0,
        types = if (filters) GeneratedDevices.CRINEAR_PROTOCOL_MAX.caps().types + setOf(FilterType.LOW_PASS, FilterType.HIGH_PASS) else GeneratedDevices.CRINEAR_PROTOCOL_MAX.caps().types - setOf(FilterType.LOW_PASS, FilterType.HIGH_PASS),
        documentedOnly = docOnly,
    )

    val CAPS_PLAIN = capabilities(filters = false, candidate = false, docOnly = false)
    val CAPS_CANDIDATES = capabilities(filters = true, candidate = true, docOnly = true)
}
