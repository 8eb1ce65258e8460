/*
 * Renders a USB service screen from the passed-in controller, snapshot, result and log state. It
 * shows a header whose two text buttons only set showA or showB to true, a DAC status line,
 * protocol notes, and read and A/B test buttons that call onFirst and onSecond. Below those it
 * dumps the last snapshot and write result, then a scrolling log. Apart from the log's scroll
 * position, nothing is stored here; every value is reread on each recomposition.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.usb.DacSnapshot
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.WriteResult

import kotlin.collections.joinToString

/** Kind 0 wraps the service screen in a full-size [Surface]; any other kind draws the screen itself. */
@Composable
fun DebugScreenLambda45(
    kind: Byte,
    controller: DeviceController,
    snapshot: DacSnapshot?,
    result: WriteResult?,
    state: State<List<Any?>>,
    showA: MutableState<Boolean>,
    showB: MutableState<Boolean>,
    onPermission: () -> Unit,
    flag: Boolean,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    tick: MutableState<*>,
) {
    if (kind == 0.toByte()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Passing 1 ends the recursion after one level, so the body is drawn exactly once,
            // inside the Surface.
            DebugScreenLambda45(1.toByte(), controller, snapshot, result, state, showA, showB, onPermission, flag, onFirst, onSecond, tick)
        }
        // Without this return, the kind-0 call would draw a second copy of the screen outside the
        // Surface.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Contour - service screen (USB)",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = { showA.value = true }) { Text("A") }
            TextButton(onClick = { showB.value = true }) { Text("B") }
        }
        Text(
            when {
                controller.busy -> "DAC: busy"
                controller.link == Link.NO_DAC -> "DAC: not connected"
                controller.link == Link.NEEDS_PERMISSION -> "DAC: needs permission"
                else -> "DAC: connected" +
                    (snapshot?.firmware?.let { ", firmware $it" } ?: "")
            } + (controller.error?.let { " - error: ${it.asString()}" } ?: ""),
        )
        if (controller.protocol.isFamily) {
            val p = controller.protocol
            // picked is true when any of the four variants is set. It only affects the text when
            // readOnly is false, because readOnly is tested first.
            val picked = p.moondrop != null || p.ktMicro != null || p.gen1 != null || p.echo != null
            Text(
                controller.protocol.caps.name +
                    if (controller.protocol.readOnly) " - READ ONLY, not verified on hardware"
                    else if (picked) "" else " - not verified on hardware",
            )
        } else if (controller.protocol.experimental) {
            Text(controller.protocol.caps.name)
            Text(
                "${controller.protocol.caps.bands}-band PEQ with native shelves. " +
                    "A/B is unavailable on the ${controller.protocol.caps.name}.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (controller.link == Link.NEEDS_PERMISSION) {
            // It calls the controller's requestPermission directly.
            Button(onClick = controller::requestPermission) { Text("Allow USB access") }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons are enabled only while the controller is not busy and flag is true.
            Button(
                onClick = onFirst,
                enabled = !controller.busy && flag,
            ) { Text("Read EQ") }
            Button(
                onClick = onSecond,
                enabled = !controller.busy && flag,
            ) { Text("Slot 0 A/B test (3.5 kHz, +3 dB)") }
        }
        if (snapshot != null) {
            val fs = snapshot.familyState
            val nat = snapshot.nativeState
            val slot = snapshot.slot
            // The snapshot's own preamp wins, then the family state's value, then the native value
            // in tenths minus the codec offset, divided by 10. For example, preampTenths -35 with
            // offsetTenths 5 gives (-35 - 5) / 10.0 = -4.0.
            val pre: Number? = snapshot.preampDb ?: when {
                fs != null -> fs.preampDb
                nat != null -> (nat.raw.preampTenths - nat.codec.offsetTenths) / 10.0
                else -> null
            }
            val ms = snapshot.readMs
            // If neither family nor native state is present, detail falls back to the snapshot's
            // bands, one per line.
            val detail = when {
                fs != null -> fs.describe()
                nat != null -> {
                    // A slot line is built only when the cast value is non-null and its
                    // snowskyExchange is true. Otherwise slotLine stays null and no prefix is
                    // added.
                    val device = nat.codec.config
                    val slotLine =
                        if (device?.snowskyExchange == true) {
                            val s = nat.raw.activeSlot
                            // Labelled user slots are matched first, so a listed slot in 0..9
                            // never reaches the range lines. For example, s = 8 not in userSlots
                            // gives the USER line, and 240 falls through the ranges to its own
                            // case.
                            when {
                                device.userSlots.contains(s) -> "${device.slotLabels[s]} (slot $s)"
                                s in 7..9 -> "USER slot (number unknown; DAC reports $s)"
                                s in 0..6 -> "Slot unknown (stock preset or USER; DAC reports $s)"
                                s == 240 -> "Close EQ (slot 240)"
                                else -> "Slot unknown (DAC reports $s)"
                            }
                        } else {
                            null
                        }
                    val prefix = if (slotLine != null) slotLine + "\n" else ""
                    prefix + "${nat.raw.count} native filters; " +
                        "pregain ${nat.raw.preampTenths}/10 dB\n" +
                        nat.raw.bands.joinToString("\n")
                }
                else -> null
            } ?: snapshot.bands.joinToString("\n")
            Text(
                "slot $slot, preamp $pre dB, read $ms ms\n$detail",
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
        }
        if (result != null) {
            // Verified takes precedence over pending, and NO means the result is neither verified
            // nor pending.
            val v = if (result.verified) "YES" else if (result.pending != null) "PENDING" else "NO"
            // Mismatches are joined with an empty separator, so they run together unless each
            // string carries its own spacing.
            Text(
                "last write: verified $v, write ${result.writeMs} ms, read-back ${result.readBackMs} ms" +
                    result.mismatches.joinToString(""),
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
        }
        HorizontalDivider()
        val listState = rememberLazyListState()
        // Keyed on the last log entry, the effect restarts and scrolls to the bottom whenever that
        // entry changes. Appending a value equal to the previous last one does not retrigger it,
        // and maxOf keeps the index at 0 for an empty list.
        LaunchedEffect(state.value.lastOrNull()) {
            listState.animateScrollToItem(maxOf(0, state.value.size - 1))
        }
        // weight(1f) gives the log whatever height the Column has left after the rows above it.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            items(state.value) { line ->
                Text(
                    line.toString(),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
