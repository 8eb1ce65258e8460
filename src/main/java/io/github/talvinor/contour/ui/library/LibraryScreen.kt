package io.github.talvinor.contour.ui.library

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.ui.kit.LocalHaptics
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda10
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppLambda0
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UI_PREFS
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController

/** The corners of a library card. */
@JvmField
internal val BLOCK = RoundedCornerShape(BLOCK_RADIUS)

/** The size of a row action's icon. */
internal val ICON = 22.dp

/** Where each library row lies on the screen, by id, for the reorder's hit test. */
internal val LocalRowCoords = staticCompositionLocalOf<HashMap<String, Rect>?> { null }

/** The sheet the library's bottom bar closes before it acts: the app's sheet. */
internal typealias LibrarySheet = Sheet

/** What the bottom bar's back icon asks for: true for the minimal layout. */
internal typealias SelectAction = Boolean

/** A row's corners inside its card: rounded on top for the [first] row, at the bottom for the [last]. */
internal fun rowShape(first: Boolean, last: Boolean): RoundedCornerShape {
    val top = if (first) BLOCK_RADIUS else 0.dp
    val bottom = if (last) BLOCK_RADIUS else 0.dp
    return RoundedCornerShape(top, top, bottom, bottom)
}

/**
 * The library page: the header, the card of active profiles closed by the new-profile slot, the
 * archive, the foot, and in the full layout the bottom bar. A long press selects; the selection
 * is reported through [onSelectionActiveChange].
 */
@Composable
fun LibraryScreen(
    model: AppModel,
    controller: DeviceController,
    sender: Sender,
    actions: LibraryActions,
    libraryMinimal: Boolean,
    onLibraryMinimalChange: (Boolean) -> Unit,
    edgeStart: Dp,
    edgeEnd: Dp,
    isCurrent: Boolean,
    selectionActive: Boolean,
    onSelectionActiveChange: (Boolean) -> Unit,
) {
    val palette = pal
    // A library that could not be read shows nothing of it: it says so, and Retry reads it again.
    if (model.loadError) {
        LibraryLoadError(edgeStart, edgeEnd) {
            model.loadError = false
            model.loading = true
            AppModelLambda10(model, 3).invoke()
        }
        return
    }
    val selectedIds = actions.selectedIds.value
    val hasSelection = selectedIds.isNotEmpty()
    LaunchedEffect(hasSelection) { if (hasSelection != selectionActive) onSelectionActiveChange(hasSelection) }
    val openId = remember { mutableStateOf<String?>(null) }
    val openSide = remember { mutableStateOf(Side.NONE) }
    // A row left open closes when the pager leaves the page.
    LaunchedEffect(isCurrent) { if (!isCurrent) openId.value = null }
    val showArchive = rememberSaveable { mutableStateOf(false) }
    val offsets = remember { HashMap<String, Float>() }
    val reorder = remember(model) { Reorder(model::moveActive) }
    val listState = rememberLazyListState()
    val rowCoords = remember { HashMap<String, Rect>() }
    val rootOrigin = remember { mutableStateOf(Offset.Zero) }
    val rootBottom = remember { mutableStateOf(0f) }
    val view = LocalView.current
    // The reorder follows the active profiles' order, except while a card is in the air.
    if (reorder.dragId == null) reorder.ids = model.active.map { it.id }
    reorder.density = LocalDensity.current.density
    reorder.haptics = LocalHaptics.current
    // Selecting is reorder mode: the rows separate and a held row can be dragged to its place.
    LaunchedEffect(hasSelection) {
        reorderFrames(reorder, hasSelection, view, openId, listState, 0f, 0f, rootOrigin, rootBottom)
    }
    val blockAlpha = remember { mutableFloatStateOf(1f) }
    // The new-profile slot folds away while profiles are selected.
    val newSlotReveal = animateFloatAsState(if (hasSelection) 0f else 1f, label = "newSlot")
    // The row of a verified send flashes: each one counts, and the row hands its flash back.
    val flashId = remember { mutableStateOf<String?>(null) }
    val flashCount = remember { mutableIntStateOf(0) }
    LaunchedEffect(sender, model) {
        var sending: String? = null
        snapshotFlow { sender.sendingId }.collect { id ->
            val sent = sending
            sending = id
            if (id == null && sent != null && sender.failedId != sent && model.lastSentId == sent) {
                flashId.value = sent
                flashCount.intValue++
            }
        }
    }
    // The swipe hint: until a row has been swiped open, the first row hops now and then to show
    // that rows swipe; the first row opened keeps that it was shown (AppModelLambda5 body 8).
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE) }
    val hintDone = remember { mutableStateOf(preferences.getBoolean("swipeHintDone", false)) }
    val hintId = if (hintDone.value) null else model.active.firstOrNull()?.id
    val nudge = remember { mutableIntStateOf(0) }
    val reorderNow = rememberUpdatedState(hasSelection)
    LaunchedEffect(isCurrent, hintId) { libraryScreenNudge(isCurrent, hintId, reorderNow, listState, openId, nudge, this) }
    LaunchedEffect(openId.value) { if (openId.value != null) AppModelLambda5(preferences, hintDone, 8).invoke() }
    val content = LibraryListContent(
        model.archived, hasSelection, showArchive.value, model, controller, selectedIds, actions,
        blockAlpha, palette, model.active, newSlotReveal, reorder, flashId.value, sender, offsets,
        { flashId.value = null },
        openId, openSide, flashCount, { showArchive.value = it }, palette.surface, 16.dp,
        onLibraryMinimalChange,
    )
    Column(Modifier.fillMaxSize().padding(start = edgeStart, end = edgeEnd)) {
        CompositionLocalProvider(LocalRowCoords provides rowCoords, LocalSwipeHint provides SwipeHint(hintId, nudge.intValue)) {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth()
                    .onGloballyPositioned {
                        rootOrigin.value = it.positionInRoot()
                        rootBottom.value = it.positionInRoot().y + it.size.height
                    }
                    // A press outside the open row closes it and goes no further.
                    .pointerInput(openId, rowCoords, libraryScreenPointerHandler(openId, rowCoords, rootOrigin))
                    .pointerInput(reorder, hasSelection, ReorderPointerHandler(hasSelection, reorder, rowCoords, rootOrigin))
                    .testTag("library_list"),
                state = listState,
                content = content,
            )
        }
        AnimatedVisibility(!libraryMinimal) {
            LibraryBottomContent(64.dp, onLibraryMinimalChange, actions, actions.sheetState)
        }
    }
}

/** The library page of a library that could not be read: the message, and Retry ([onRetry]). */
@Composable
private fun LibraryLoadError(edgeStart: Dp, edgeEnd: Dp, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(start = edgeStart + 16.dp, end = edgeEnd + 16.dp).testTag("library_load_error"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.library_load_error), color = pal.text, style = Type.rowName)
        TextButton(onClick = onRetry, modifier = Modifier.testTag("library_retry")) { ContourAppLambda0(2)(this) }
    }
}

/** The list's header: the reorder hint while selecting, else the DAC line while connected. */
@Composable
internal fun LibraryHeader(
    model: AppModel,
    controller: DeviceController,
    dacProfileIds: Set<String>,
    actions: LibraryActions,
    connected: Boolean,
) {
    libraryHeaderContent(connected, controller, model, pal, dacProfileIds)(actions.selectedIds.value.isNotEmpty())
}

/** The archive's header, as [ArchiveHeaderItem] draws it. */
@Composable
internal fun LazyItemScope.ArchiveHeader(
    onToggle: (Boolean) -> Unit,
    expanded: Boolean,
    palette: Palette,
    archived: List<Profile>,
) {
    ArchiveHeaderItem(archived.size, expanded, palette, onToggle)
}

/** The archived profiles, as [ProfileBlock] draws them. */
@Composable
internal fun ArchiveBlock(
    color: Color,
    archived: List<Profile>,
    actions: LibraryActions,
    selectedIds: Set<String>,
    model: AppModel,
    sender: Sender,
    offsets: HashMap<String, Float>,
    onRowClick: () -> Unit,
    openId: MutableState<String?>,
    openSide: MutableState<Side>,
) {
    ProfileBlock(archived, color, selectedIds, openId, openSide, offsets, model, sender, actions, onRowClick)
}

/**
 * The list's foot: while profiles are selected it ends the selection; otherwise it asks for the
 * full layout through [onTap].
 */
@Composable
internal fun LibraryFoot(
    hasSelection: Boolean,
    elevation: Dp,
    onTap: (Boolean) -> Unit,
    actions: LibraryActions,
    openId: MutableState<String?>,
) {
    Column(Modifier.fillMaxWidth().padding(top = elevation).testTag("library_foot")) {
        if (hasSelection) {
            FootButtonRow("Done") {
                openId.value = null
                actions.selectedIds.value = emptySet()
            }
        } else {
            FootButtonRow("More") { onTap(false) }
        }
        Spacer(Modifier.height(elevation))
    }
}

/** A full-width text button under the library's card. */
@Composable
internal fun FootButtonRow(text: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onClick).testTag("foot_$text"),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = pal.textDim, style = Type.label)
    }
}

/** A grey pill button of the bottom bar. */
@Composable
internal fun GreyButton(modifier: Modifier, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.height(40.dp).background(pal.surface2, RoundedCornerShape(20.dp)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The full layout's bottom bar: back to the minimal layout, backup and licences. */
@Composable
internal fun LibraryBottom(height: Dp, onBack: () -> Any?, onBackup: () -> Unit, onLicences: () -> Unit, onService: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(height).padding(horizontal = 16.dp).testTag("library_bottom"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack, null,
            Modifier.clickable { onBack() }.padding(8.dp).testTag("library_bottom_back"), tint = pal.textDim,
        )
        Spacer(Modifier.weight(1f))
        GreyButton(Modifier.testTag("library_backup"), onBackup) { Text("Backup", color = pal.text, style = Type.label) }
        GreyButton(Modifier.testTag("library_licences"), onLicences) { Text("Licences", color = pal.text, style = Type.label) }
        GreyButton(Modifier.testTag("library_service"), onService) { Text("Service", color = pal.text, style = Type.label) }
    }
}
