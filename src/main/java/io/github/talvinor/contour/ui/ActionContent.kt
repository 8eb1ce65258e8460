/*
 * Chooses one piece of UI by kind: the haptics lab, the licences screen, a preamp sheet whose only
 * action is Close, a done handle, or a plain Close text button. Every choice is wired to the same
 * onClick.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.R
import io.github.talvinor.contour.ui.sheets.DoneHandle
import io.github.talvinor.contour.ui.sheets.SheetTitle

class ActionContent(
    private val onClick: () -> Unit,
    private val kind: Byte,
) {
    /**
     * Kinds outside 0 to 4, including negatives, fall through to the Close text button.
     */
    @Composable
    operator fun invoke() {
        when (kind) {
            0.toByte() -> {
                HapticsLab(onClick)
            }
            1.toByte() -> {
                LicencesScreen(onClick)
            }
            // The preamp sheet stacks a title, an unavailable-auto notice and a full-width button
            // labelled Close.
            2.toByte() -> {
                SheetTitle(stringResource(R.string.param_preamp))
                Text(stringResource(R.string.value_auto_unavailable))
                val s: String = stringResource(R.string.action_close)
                val modifier: Modifier = Modifier.fillMaxWidth(1.0f)
                AppButton(s, onClick, modifier, primary = true)
            }
            // Kinds 3 and 4 render the same DoneHandle.
            3.toByte() -> {
                DoneHandle(onClick)
            }
            4.toByte() -> {
                DoneHandle(onClick)
            }
            else -> {
                TextButton(onClick) {
                    Text(stringResource(R.string.action_close))
                }
            }
        }
    }

    /**
     * The changed argument is dropped; this constructor only forwards onClick and kind.
     */
    constructor(onClick: () -> Unit, changed: Int, kind: Byte) : this(onClick, kind)
}
