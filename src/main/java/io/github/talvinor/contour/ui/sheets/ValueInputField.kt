package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import io.github.talvinor.contour.ui.DebugScreenLambda49
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.tune.Param
import androidx.compose.runtime.Composer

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
) {
    @Composable
    operator fun invoke() {
        run {
            val value = this.textState.value
            val isError = this.errorState.value
            val errorShown = this.errorState.value
            val supportingText: (@Composable () -> Unit)?
            if (errorShown) {
                supportingText = {
                    Text((this.messageState.value as UiText?)?.asString() ?: "")
                }
            } else {
                val hint = this.hintValue
                if (hint != null) {
                    // The value the preamp will take on the step grid.
                    supportingText = {
                        Text(Param.PREAMP.number(hint, false) + " " + Param.PREAMP.unit)
                    }
                } else {
                    supportingText = null
                }
            }
            val keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            )
            val onDone = this.onDone
            // The done handler is rebuilt only when the onDone callback changes or nothing is
            // remembered yet; otherwise the same action object is reused across recompositions.
            val keyboardActions = remember(onDone) { KeyboardActions(onDone = { onDone() }) }
            // Full width first, then the focus requester so the sheet can focus this field, then
            // the "value_input" tag for lookup by tag.
            val modifier = Modifier.fillMaxWidth().focusRequester(this.focusRequester).testTag(
                "value_input"
            )
            // The value-change handler is remembered once, with no change check, so it keeps the
            // text, error and message holders from the first composition; passing other holder
            // instances later does not reach it.
            // Typing clears the shown error.
            val onValueChange: (TextFieldValue) -> Unit = remember {
                { typed ->
                    this.textState.value = typed
                    this.errorState.value = false
                    @Suppress("UNCHECKED_CAST")
                    (this.messageState as MutableState<UiText?>).value = null
                }
            }
            OutlinedTextField(
                value,
                onValueChange,
                modifier,
                label = { DebugScreenLambda49(this.label, 2) },
                suffix = { Text(this.param.unit) },
                supportingText = supportingText, isError = isError,
                keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = true,
                shape = FIELD,
            )
        }
    }
}

/** The value sheet's field: [ValueInputField] with the sheet's state. */
@Composable
fun ParamSheetBody(
    previewPreamp: Double?,
    onDone: () -> Unit,
    focusRequester: FocusRequester,
    input: MutableState<TextFieldValue>,
    showError: MutableState<Boolean>,
    param: Param,
    errorMessage: MutableState<UiText?>,
    range: String,
) {
    ValueInputField(previewPreamp, onDone, focusRequester, input, showError, param, errorMessage, range)()
}
