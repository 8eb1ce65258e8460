package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.`SheetState$$ExternalSyntheticLambda0`
import androidx.compose.material3.`TextKt$$ExternalSyntheticLambda5`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda1`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.input.TextFieldValue
import io.github.talvinor.contour.ui.DebugScreenKtTextContent
import io.github.talvinor.contour.ui.tune.Param
import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda1`

/**
 * Outlined text field for entering one parameter value. While the error flag is set the
 * supporting text shows the error content, otherwise the hint value when there is one.
 */
class ValueInputField(
    val hintValue: Double?,
    val onDone: () -> Unit,
    val focusRequester: FocusRequester,
    val textState: MutableState<TextFieldValue>,
    val errorState: MutableState<Boolean>,
    val param: Param,
    val messageState: MutableState<*>,
    val label: String,
) : (GapComposer, Int) -> Unit {
    /**
     * The body runs only when the composer asks for it; otherwise the group is skipped and the
     * field keeps its previous output.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val value = this.textState.value
            val isError = this.errorState.value
            val errorShown = this.errorState.value
            val supportingText: ComposableLambdaImpl?
            if (errorShown) {
                composer.startReplaceGroup(-1969288585)
                supportingText = Expect_jvmKt.rememberComposableLambda(
                    -308619413,
                    `TextKt$$ExternalSyntheticLambda5`(this.param, this.messageState, 26.toByte()),
                    composer
                )
                composer.end(false)
            } else {
                val hint = this.hintValue
                if (hint != null) {
                    composer.startReplaceGroup(-1969282685)
                    supportingText = Expect_jvmKt.rememberComposableLambda(
                        -242971884,
                        `StringsKt__StringsKt$$ExternalSyntheticLambda1`(hint, 2.toByte()),
                        composer
                    )
                    composer.end(false)
                } else {
                    // An empty group stands in for the missing supporting text, so the group
                    // sequence stays the same shape in every branch.
                    composer.startReplaceGroup(-918102794)
                    composer.end(false)
                    supportingText = null
                }
            }
            val keyboardOptions = KeyboardOptions(
                7,
                115
            )
            val onDone = this.onDone
            val onDoneChanged: Boolean = composer.changed(onDone)
            var rememberedValue: Any? = composer.rememberedValue()
            val empty = Composer.Empty
            // The done handler is rebuilt only when the onDone callback changes or nothing is
            // remembered yet; otherwise the same action object is reused across recompositions.
            if (onDoneChanged || rememberedValue === empty) {
                rememberedValue = `SheetState$$ExternalSyntheticLambda0`(onDone, 6.toByte())
                composer.updateRememberedValue(rememberedValue)
            }
            val keyboardActions = KeyboardActions(
                62,
                rememberedValue as Function1<*, *>
            )
            val shape: RoundedCornerShape = AppSheetsKt.FIELD
            // Full width first, then the focus requester so the sheet can focus this field, then
            // the "value_input" tag for lookup by tag.
            val modifier = TestTagKt.testTag(
                FocusTraversalKt.focusRequester(SizeKt.fillMaxWidth(Modifier, 1.0f), this.focusRequester),
                "value_input"
            )
            var rememberedValue2 = composer.rememberedValue()
            // The value-change handler is remembered once, with no change check, so it keeps the
            // text, error and message holders from the first composition; passing other holder
            // instances later does not reach it.
            if (rememberedValue2 === empty) {
                rememberedValue2 = `FocusOwnerImpl$$ExternalSyntheticLambda1`(this.textState, this.errorState, this.messageState, 24.toByte())
                composer.updateRememberedValue(rememberedValue2)
            }
            ButtonKt.OutlinedTextField(
                value,
                rememberedValue2 as Function1<*, *>,
                modifier,
                false,
                null,
                Expect_jvmKt.rememberComposableLambda(
                    1401649025,
                    DebugScreenKtTextContent(this.label, 2.toByte()),
                    composer
                ),
                Expect_jvmKt.rememberComposableLambda(
                    531245935,
                    `StringsKt__StringsKt$$ExternalSyntheticLambda1`(this.param, 3.toByte()),
                    composer
                ),
                supportingText, isError,
                null, keyboardOptions, keyboardActions, true, 0, 0, shape, null, composer,
                1572912
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
