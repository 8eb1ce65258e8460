package io.github.talvinor.contour.core.native_

/**
 * This is a data class, so copy() shares the same mutable bands list.
 */
data class WalkPlaySnapshot(
    val firmware: String,
    val slot: Int,
    val bands: ArrayList<Band>,
    val preampDb: Int,
)
