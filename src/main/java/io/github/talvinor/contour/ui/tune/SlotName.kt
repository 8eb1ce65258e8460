package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.native_.FiioDevice

/**
 * A typed slot name kept to what a slot can be named: printable ASCII, at most
 * [FiioDevice.NAME_MAX] characters. The same rule holds for every slot.
 */
@Suppress("UNUSED_PARAMETER")
internal fun String.slotName(slot: Byte): String = filter { it in ' '..'~' }.take(FiioDevice.NAME_MAX)
