/*
 * Restart lambda that replays one StackedValue call with its captured label, texts, color,
 * modifier and highlight flag.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class StackedValueContent(private val label: String,
    private val valueText: String, private val unitText: String, private val color: Color,
    private val modifier: Modifier, private val highlight: Boolean,
    changed: Int, private val defaults: Byte) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, `$changed`: Int) {
        // Flags come from the constant 1, not a captured value; defaults is widened from Byte to
        // Int for the last argument.
        StackedValue(label,
            valueText,
            unitText, color,
            modifier, highlight,
            composer,
            Updater.updateChangedFlags(1),
            defaults.toInt())
    }
}
