package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.pressStart
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.usb.DeviceController

/** Content wrapper that overlays a sliding highlight bar across the slots. */
internal class TuneSlotContent(
    private val slots: List<Int>,
    private val selectedIndex: Int,
    private val shape: RoundedCornerShape,
    private val fillFraction: androidx.compose.runtime.State<Float>,
    private val highlightColor: androidx.compose.runtime.State<Color>,
    private val selectedSlot: Int?,
    private val config: FiioConfig,
    private val showUserLabels: Boolean,
    private val userNames: Map<Int, String>,
    private val stripUserPrefix: Boolean,
    private val sender: Sender,
    private val controller: DeviceController,
    private val haptics: Haptics,
    private val editor: DacEditor,
    private val pendingSlot: MutableState<Int?>,
    private val activeSlot: Int?,
    private val palette: Palette,
    private val profile: Profile,
    private val accentColor: androidx.compose.runtime.State<Color>,
) {
    /**
     * Draws the highlight bar first and the slot row after it, so the row's labels sit above the
     * bar; being a BoxWithConstraintsScope extension gives access to maxWidth.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Slots share the width evenly, matching the weight(1f) columns below: 320.dp across four
        // slots gives 80.dp cells.
        val cellWidth = maxWidth / slots.size
        // A negative selectedIndex hides the bar. Otherwise, with 80.dp cells, a fillFraction of
        // 1.5 offsets the bar by 120.dp, halfway between the second and third cells, so animating
        // the fraction slides the bar.
        if (selectedIndex >= 0) {
            // One-cell-wide raised bar, shifted by the fill fraction in cell widths.
            Box(
                Modifier
                    .offset(x = cellWidth * fillFraction.value)
                    .width(cellWidth)
                    .fillMaxHeight()
                    .lift(shape, Lift.RAISED)
                    .background(highlightColor.value, shape)
            )
        }
        // There is one column per entry of slots, in list order; each column fills the full
        // height, so the Top alignment has no visible effect.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            for (slot in slots) {
                // selected compares against the selectedSlot passed in, which drives the label
                // colors and the press haptic (reject on the selected slot, tap elsewhere); the
                // click handler instead checks editor.selectedSlot at click time.
                val selected = slot == selectedSlot
                // A slot with no entry in config.slotLabels falls back to a string resource
                // formatted with the slot number.
                val idx =
                    config.slotLabels[slot] ?: stringResource(
                        R.string.tune_slot_fallback_label,
                        slot
                    )
                // With user labels on, a non-blank user name wins and a blank or missing one falls
                // back to idx; otherwise stripUserPrefix turns "USER2" into "2", and a label
                // without that prefix stays as it is.
                val label = when {
                    showUserLabels -> userNames[slot]
                        ?.takeIf { it.isNotBlank() }
                        ?: idx
                    stripUserPrefix -> idx.removePrefix("USER")
                    else -> idx
                }
                // Press feedback and clicks share the same enabled test, so both stop responding
                // together while any of the four busy states holds.
                Column(
                    Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .clip(shape)
                        // Press feedback; disabled while a send, A/B switch,
                        // connection or rename is in progress.
                        .pressStart(
                            enabled = sender.sendingId == null &&
                                !sender.abBusy &&
                                !controller.connecting &&
                                !controller.renaming,
                            onPress = remember(haptics, selected) {
                                { if (selected) haptics.reject() else haptics.tap() }
                            },
                        )
                        .combinedClickable(
                            enabled = sender.sendingId == null &&
                                !sender.abBusy &&
                                !controller.connecting &&
                                !controller.renaming,
                            onLongClick = if (showUserLabels && !controller.busy) {
                                // Long press exists only when user labels are shown and the
                                // controller is not busy; it stores the slot in the shared
                                // pendingSlot state for whatever observes it to act on.
                                remember(haptics, slot) {
                                    {
                                        haptics.tap()
                                        pendingSlot.value = slot
                                    }
                                }
                            } else null,
                            onClick = remember(selected, haptics, sender, editor, slot) {
                                {
                                    // Clicking the slot the editor already has selected only plays
                                    // the reject haptic; any other slot gets a tap, then
                                    // sender.sendingId is cleared, and then the editor selects it.
                                    val canSelect = slot != editor.selectedSlot
                                    if (canSelect) {
                                        haptics.tap()
                                        sender.sendingId = null
                                        // editor.selectSlot receives the slot number taken from
                                        // slots, not the column's position in the row.
                                        editor.selectSlot(slot)
                                    } else haptics.reject()
                                }
                            }
                        )
                        .testTag("slot_$slot"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected slot takes the accent; other slots dim while a
                    // different slot is active.
                    val labelColor =
                        if (selected) accentColor.value else if (activeSlot != null && slot != activeSlot) palette.textDim else palette.text
                    Text(
                        label ?: "",
                        color = labelColor,
                        maxLines = 1,
                        style = Type.segment,
                    )
                    // Only when the USER prefix is stripped does the selected slot get a second,
                    // smaller line from R.string.tune_slot_user in the accent color.
                    if (stripUserPrefix && selected) {
                        Text(
                            stringResource(R.string.tune_slot_user),
                            color = accentColor.value,
                            maxLines = 1,
                            style = Type.small,
                        )
                    }
                    // Accent underline on unselected slots the controller holds for the profile
                    if (!selected && controller.holds(slot, profile)) {
                        // An accent bar 18 dp wide and 3 dp high, 4 dp below the label, marks the
                        // slot.
                        Box(
                            Modifier
                                .padding(top = 4.dp)
                                .width(18.dp)
                                .height(3.dp)
                                .background(palette.accent, RoundedCornerShape(2.dp))
                        )
                    }
                }
            }
        }
    }
}
