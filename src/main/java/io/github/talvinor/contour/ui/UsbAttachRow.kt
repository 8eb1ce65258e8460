/*
 * Builds two settings rows and the widgets they use. UsbAttachRow reads the enabled state of the
 * USB-attach launcher component from PackageManager, keeps it in remembered state and writes it
 * back when OptionWell reports a different segment. HapticsRow keeps a local copy of the haptics
 * level, shows its name in ChoiceWell and opens ChoiceSheet through a boolean flag; a pick updates
 * both the haptics object and the copy. Both rows place their control through SettingRow, where
 * OptionWell slides a raised pane to the selected index.
 */
package io.github.talvinor.contour.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.pressStart
import io.github.talvinor.contour.ui.sheets.ChoiceSheet

/**
 * Settings row that enables or disables the USB-attach launcher component through a
 * two-option well (On / Off). The component is only touched on an actual change.
 */
@Composable
fun UsbAttachRow(trackWidth: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The state is read once, because remember has no keys, so a change made outside this row is
    // not seen until the row leaves composition. Only the two disabled states count as Off, so
    // COMPONENT_ENABLED_STATE_DEFAULT shows as On (index 0).
    val enabled = remember {
        val state = context.packageManager.getComponentEnabledSetting(
            ComponentName(context.packageName, "io.github.talvinor.contour.UsbAttachLauncher"),
        )
        mutableStateOf(
            !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER),
        )
    }
    // The control box is two track widths plus an 8dp gap, so a trackWidth of 100dp gives a 208dp
    // box.
    SettingRow(
        stringResource(R.string.usb_attach_label), trackWidth * 2 + 8.dp, modifier.testTag("usb_attach"),
    ) {
        OptionWell(
            listOf(context.getString(R.string.switch_on), context.getString(R.string.switch_off)),
            if (enabled.value) 0 else 1,
        ) { index ->
            val next = index == 0
            // An unchanged choice skips the PackageManager write. The local state is set first, so
            // the pane starts moving before the system call.
            if (next != enabled.value) {
                enabled.value = next
                val state = if (next) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                // DONT_KILL_APP asks the system to keep the app's process alive while the
                // component state changes.
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(context.packageName, "io.github.talvinor.contour.UsbAttachLauncher"),
                    state, PackageManager.DONT_KILL_APP,
                )
            }
        }
    }
}

/** Settings row for the haptics level; the current level opens a choice sheet. */
@Composable
fun HapticsRow(trackWidth: Dp, modifier: Modifier = Modifier) {
    val haptics = LocalHaptics.current
    // This local copy is what the row displays, so onPick writes it along with haptics.level to
    // make the label follow a pick.
    val level = remember { mutableIntStateOf(haptics.level) }
    val open = remember { mutableStateOf(false) }
    // The list order defines the level number: 0 is off, 1 low, 2 medium and 3 high.
    val options = listOf(
        stringResource(R.string.switch_off),
        stringResource(R.string.haptics_low),
        stringResource(R.string.haptics_medium),
        stringResource(R.string.haptics_high),
    )
    val onPick: (Int) -> Unit = {
        haptics.level = it
        level.intValue = it
    }
    // A level outside the list, such as 5, shows "--" instead of throwing.
    val current = options.getOrElse(level.intValue) { "--" }
    SettingRow(
        stringResource(R.string.haptics_label), trackWidth * 2 + 8.dp, modifier.testTag("haptics"),
    ) {
        ChoiceWell(current) { open.value = true }
    }
    // The sheet exists only while open is true, and its dismiss callback clears the flag.
    if (open.value) {
        ChoiceSheet(
            stringResource(R.string.haptics_label), options, level.intValue, onPick,
        ) { open.value = false }
    }
}

/** A sunken well showing [value] with a drop-down chevron; tapping it calls [onClick]. */
@Composable
fun ChoiceWell(value: String, onClick: () -> Unit) {
    val palette = pal
    val haptics = LocalHaptics.current
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxSize().clip(shape).background(palette.track, RectangleShape).sink(shape)
            .clickable {
                haptics.segTap()
                onClick()
            }
            .padding(horizontal = 24.dp)
            .testTag("haptics_choice"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take all space left of the chevron, so long values are cut with
        // an ellipsis and the chevron stays at the end.
        Text(
            value, Modifier.weight(1f), color = palette.text,
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = Type.segment,
        )
        Icon(Icons.Filled.ExpandMore, null, tint = palette.textDim)
    }
}

/**
 * A segmented well: a sunken track holding a raised pane that slides to [selected].
 * Tapping another segment gives a haptic tick on press and reports it through [onSelect].
 */
@Composable
fun OptionWell(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val haptics = LocalHaptics.current
    val palette = pal
    val shape = RoundedCornerShape(16.dp)
    val paneShape = RoundedCornerShape(12.dp)
    // The float moves from the old index to the new one over 200ms. When selected goes from 0 to
    // 1, the pane's offset sweeps from 0 to one pane width.
    val position = animateFloatAsState(
        selected.toFloat(), tween(200, easing = KNOB_EASE), label = "usb_attach-well",
    )
    BoxWithConstraints(
        Modifier.fillMaxSize().clip(shape).background(palette.track, RectangleShape).sink(shape)
            .padding(4.dp),
    ) {
        // maxWidth is measured inside the 4dp padding. A 208dp well leaves 200dp, so with two
        // options each pane is 100dp wide, and selecting index 1 offsets the pane by 100dp.
        val paneWidth = maxWidth / options.size
        Box(
            Modifier.offset(x = paneWidth * position.value).width(paneWidth).fillMaxHeight()
                .lift(paneShape, Lift.RAISED)
                .background(palette.accent, paneShape),
        )
        // The segments are drawn after the pane so their labels sit on top of it. The equal
        // weights give each segment the same width as paneWidth.
        Row(Modifier.fillMaxSize()) {
            options.forEachIndexed { index, option ->
                Box(
                    Modifier
                        .weight(1f).fillMaxHeight().clip(paneShape)
                        .pressStart { if (index != selected) haptics.segTap() }
                        .clickable { if (index != selected) onSelect(index) }
                        .semantics {
                            // Each segment is exposed as a radio button so accessibility services
                            // announce which one is chosen.
                            role = Role.RadioButton
                            this.selected = index == selected
                        }
                        .testTag("usb_attach_$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label color switches to onAccent at once, while the pane is still
                    // sliding into place.
                    Text(
                        option,
                        color = if (index == selected) palette.onAccent else palette.text,
                        maxLines = 1,
                        style = Type.segment,
                    )
                }
            }
        }
    }
}

/** A settings row: [label] on the left, [content] in a box of [width] on the right. */
@Composable
fun SettingRow(label: String, width: Dp, modifier: Modifier, content: @Composable () -> Unit) {
    val palette = pal
    Row(
        modifier.fillMaxWidth().height(64.dp).padding(start = 24.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes whatever width the fixed control box leaves and wraps to at most three
        // lines.
        Text(label, Modifier.weight(1f), color = palette.textDim, maxLines = 3, style = Type.label)
        Spacer(Modifier.width(8.dp))
        // The control box always has the width the caller passes and a height of 48dp, inside a
        // 64dp row.
        Box(Modifier.width(width).height(48.dp)) {
            content()
        }
    }
}

/**
 * The curve rises steeply and then settles gently, so the well's pane moves quickly and eases into
 * place during its 200ms tween.
 */
val KNOB_EASE = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
