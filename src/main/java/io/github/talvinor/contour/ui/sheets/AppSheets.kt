package io.github.talvinor.contour.ui.sheets

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.ProfileIcons
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.tune.Param

/** The shape of the sheets' text fields. */
val FIELD = RoundedCornerShape(14.dp)

/** The palette of the enclosing theme, as the sheets name it. */
val palette: Palette
    @Composable @ReadOnlyComposable get() = pal

/** The sheets' names for palette roles: the drag handle, the bright accent, faint text, an empty radio dot. */
val Palette.handle: Color get() = fill
val Palette.accentHi: Color get() = accent
val Palette.textFaint: Color get() = textMute
val Palette.scrim: Color get() = sunken

/** A sheet's title line. */
@Composable
fun SheetTitle(text: String) {
    Text(text, Modifier.fillMaxWidth(), color = palette.text, style = Type.rowName)
}

/** The sheet's handle bar with a Done action at its end. */
@Composable
fun DoneHandle(onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .width(32.dp)
                .height(4.dp)
                .background(palette.handle, RoundedCornerShape(50)),
        )
        Text(
            stringResource(R.string.action_done),
            color = palette.accentHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .testTag("sheet_done"),
        )
    }
}

/**
 * The profile's icon on a raised card; tapping it opens the icon board. [progress] scales the icon
 * badge, read while drawing so the pop animation redraws without recomposing.
 */
@Composable
fun IconCard(icon: String, progress: () -> Float, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    val description = stringResource(ProfileIcons.descriptionRes(icon))
    Row(
        Modifier
            .fillMaxWidth()
            .height(74.dp)
            .lift(shape, Lift.RAISED)
            .clip(shape)
            .background(palette.surface2, RectangleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp)
            .testTag("edit_icon"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .graphicsLayer {
                    val p = progress()
                    scaleX = p
                    scaleY = p
                }
                .background(palette.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ProfileIcons.forKey(icon), description, tint = palette.onAccent, modifier = Modifier.size(24.dp))
        }
        Text(description, Modifier.weight(1f).padding(start = 12.dp), color = palette.text, style = Type.segment)
        Icon(Icons.Filled.ExpandMore, null, tint = palette.textDim)
    }
}

/**
 * The frame of a sheet: a modal bottom sheet in the surface colour with a Done handle, its
 * [content] in a scrolling column. [expanded] opens it fully, never half; it shows while [visible].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetFrame(
    onDismiss: () -> Unit,
    expanded: Boolean = true,
    visible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = expanded)
    if (!visible) return
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.surface,
        dragHandle = { DoneHandle(onDismiss) },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * The edit sheet of the profile [profileId]: its fields start from the profile as the sheet opens,
 * and the icon pops in. [onSaveTxt] saves the profile as text.
 */
@Composable
fun EditSheet(
    model: AppModel,
    profileId: String,
    onDismiss: () -> Unit,
    onSaveTxt: (AppModel, String) -> Unit,
) {
    val profile = model.byId(profileId)
    // A cleared name field gives the profile the name it had when the sheet opened.
    val fallbackName = remember(profileId) { profile?.name ?: "" }
    val name = remember(profileId) { mutableStateOf(profile?.name ?: "") }
    val headphones = remember(profileId) { mutableStateOf(profile?.subtitle ?: "") }
    val iconProgress = remember { Animatable(0.8f) }
    val iconBoardOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(profileId) { EditSheetPopAnimation(iconProgress).playIn() }
    // The preamp the shared text would carry; none when the profile is gone or can't be read.
    val shareValue = profile?.let { runCatching { model.shownPreamp(it) }.getOrNull() }
    SheetFrame(onDismiss) {
        EditProfileSheetContent(
            name, model, profileId, fallbackName, headphones, iconProgress, iconBoardOpen,
            LocalHaptics.current, scope, shareValue, LocalContext.current, onSaveTxt, onDismiss,
        )
    }
}

/**
 * The sheet of the open profile's band at [index]: turn it off or on, or delete it. Either acts
 * only while the profile and the band are still the ones the sheet opened on, then closes it.
 */
@Composable
fun BandSheet(model: AppModel, index: Int, onDismiss: () -> Unit) {
    val band = model.current?.bands?.getOrNull(index)
    val opened = remember(index) { Pair(model.current?.id ?: "", band?.id ?: "") }
    SheetFrame(onDismiss) {
        SheetTitle(stringResource(R.string.value_title_band, index + 1, band?.let { Param.FREQ.number(it.freqHz, false) + " " + Param.FREQ.unit } ?: ""))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(
                stringResource(if (band?.enabled == false) R.string.switch_on else R.string.switch_off),
                BandSheetAction(model, index, opened, onDismiss, 0),
                Modifier.weight(1f).testTag("band_toggle"),
            )
            AppButton(
                stringResource(R.string.tune_delete_band),
                BandSheetAction(model, index, opened, onDismiss, 1),
                Modifier.weight(1f).testTag("band_delete"),
            )
        }
    }
}
