/*
 * Draws a full-width outlined text field for renaming a slot, showing nameState's current text and
 * tagged slot_name for tests. The change handler is remembered by the composer. It is rebuilt only
 * when the slot byte changes or nothing has been remembered yet, so recompositions with the same
 * slot reuse one handler.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.TestTagKt

class TuneScreenKtExternalSyntheticLambda32(slotIndex: Int, val nameState: MutableState<*>) : Function2<Any?, Any?, Unit> {
    /**
     * Stored as a byte, so slot indexes outside -128 to 127 wrap; for example, 200 becomes -56.
     */
    val slot: Byte = slotIndex.toByte()

    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val composer = composerArg as GapComposer
        val flags = flagsArg as Int
        if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
            val state = nameState
            // nameState must hold a String, or this cast throws.
            val value = state.value as String
            val options = KeyboardOptions(7, 118)
            val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(16.0f)
            val modifier = TestTagKt.testTag(SizeKt.fillMaxWidth(Modifier, 1.0f), "slot_name")
            val slot = slot
            val changed = composer.changed(slot)
            var onValueChange = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing is remembered yet.
            if (changed || onValueChange === Composer.Empty) {
                onValueChange = TuneScreenKtExternalSyntheticLambda60(slot, state)
                composer.updateRememberedValue(onValueChange)
            }
            @Suppress("UNCHECKED_CAST")
            ButtonKt.OutlinedTextField(value, onValueChange as (String) -> Unit, modifier, false, null,
                Expect_jvmKt.rememberComposableLambda(-1570568528, TuneScreenKtExternalSyntheticLambda61(slot),
                    composer), null, options, null, true, 0, 0, shape, null, composer, 1573248, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
