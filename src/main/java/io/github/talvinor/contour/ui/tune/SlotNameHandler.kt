/*
 * Writes each entered name into the shared text state after passing it through slotName with the
 * slot.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState

internal class SlotNameHandler(
    slot: Int,
    private val state: MutableState<String>,
) : (String) -> Unit {
    private val slot: Byte = slot.toByte()

    override fun invoke(name: String) {
        state.value = name.slotName(slot)
    }
}
