/*
 * Import result: bands, a preamp that may be null, and notes.
 */
package io.github.talvinor.contour.core

data class ImportedEq(
    val bands: List<Band>,
    val preampDb: Double?,
    val notes: List<String> = emptyList(),
)
