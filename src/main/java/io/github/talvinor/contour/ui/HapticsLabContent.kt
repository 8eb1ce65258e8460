/*
 * Renders a scrollable haptics test screen: a title row with a Close button, the given text lines
 * in monospace, then six labelled rows of buttons that each trigger haptic effects. Drawing
 * happens by invoking an instance: kind 0 wraps the content in a full-size Surface and draws a
 * kind 1 copy inside it, while any other kind draws the bare column. Every button row is built by
 * constructing a helper from haptics and a kind byte and invoking it inside a FlowRow, and only
 * the last row also receives the coroutine scope.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.ui.kit.Haptics
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the haptics lab: a title row, a list of text lines and rows of
 * buttons that fire single [Haptics] effects.
 */
class HapticsLabContent(
    private val items: List<String>, private val onTest: () -> Unit,
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke(): Unit = when (kind) {
        0.toByte() -> {
            Surface(Modifier.fillMaxSize()) {
                // Re-enters with kind 1 so the same content is drawn on the Surface's background;
                // because the inner kind is not 0, the recursion stops after one level.
                HapticsLabContent(
                    items = items,
                    onTest = onTest,
                    haptics = haptics,
                    scope = scope,
                    kind = 1.toByte(),
                ).invoke()
            }
        }
        else -> {
            // Insets padding comes first so the extra 12dp sits inside the safe drawing area, and
            // the scroll modifier follows the padding so that margin stays fixed while the content
            // scrolls; children are spaced 8dp apart.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f lets the title take all spare width, which pushes the Close button
                    // to the end of the row.
                    Text(
                        "Haptics lab",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Close only calls onTest; any dismissal is up to that callback.
                    TextButton(onClick = onTest) { Text("Close") }
                }
                // Draws one small monospace line per item, in list order; an empty list leaves the
                // divider directly under the title row.
                items.forEach {
                    Text(
                        it,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                HorizontalDivider()
                Text(
                    "GAIN (round 1)",
                    style = MaterialTheme.typography.titleSmall,
                )
                // FlowRow wraps buttons onto further lines when the width runs out, with no
                // horizontal gap between them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Kinds 0 to 4 pick the button set for each labelled section, in the same
                    // order as the headings.
                    HapticPreviewButtons(haptics, 0.toByte())()
                }
                Text(
                    "FREQ and node (round 2)",
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    HapticPreviewButtons(haptics, 1.toByte())()
                }
                Text(
                    "PREAMP and DAC settings (round 3)",
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    HapticPreviewButtons(haptics, 2.toByte())()
                }
                Text(
                    "Q (round 4)",
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    HapticPreviewButtons(haptics, 3.toByte())()
                }
                Text(
                    "Pages, library, segmented controls",
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    HapticPreviewButtons(haptics, 4.toByte())()
                }
                Text(
                    "HOLD TO SEND",
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Unlike the other rows, this row is built by a different helper that is also
                    // passed the scope, with kind 5.
                    HoldToSendButtons(scope, haptics, 5.toByte())()
                }
            }
        }
    }
}
