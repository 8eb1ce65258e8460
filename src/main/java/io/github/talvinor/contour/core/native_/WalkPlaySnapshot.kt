/*
 * Holds firmware text, slot number, a mutable list of device bands and preamp dB.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

data class WalkPlaySnapshot(
    val firmware: String,
    val slot: Int,
    val bands: ArrayList<WalkPlay.DeviceBand>,
    val preampDb: Int,
)
