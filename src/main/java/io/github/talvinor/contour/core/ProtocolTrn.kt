/*
 * Builds TRN_BLACK_PEARL capabilities and can add LOW_PASS and HIGH_PASS to its filter types;
 * every other field is kept from the generated entry.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices

internal object ProtocolTrn {
    fun capabilities(filters: Boolean) = if (filters) GeneratedDevices.TRN_BLACK_PEARL.caps().copy(
        types = GeneratedDevices.TRN_BLACK_PEARL.caps().types + setOf(FilterType.LOW_PASS, FilterType.HIGH_PASS),
    ) else GeneratedDevices.TRN_BLACK_PEARL.caps()

    val CAPS_PLAIN = capabilities(filters = false)
    val CAPS_WITH_PASS = capabilities(filters = true)
}
