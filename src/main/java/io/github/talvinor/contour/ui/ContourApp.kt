package io.github.talvinor.contour.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.GapComposerLambda
import io.github.talvinor.contour.`LifecycleCoroutineScopeImpl$register$1`
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.LastDac
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.refreshImportTarget
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.sheets.BandSheet
import io.github.talvinor.contour.ui.sheets.EditSheet
import io.github.talvinor.contour.ui.sheets.NewSheet
import io.github.talvinor.contour.ui.sheets.ParamSheet
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.sheets.readEq
import io.github.talvinor.contour.usb.DacClientAction
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

/** The preferences the UI keeps, and the library layout's key in them ("minimal" or "full"). */
const val UI_PREFS = "ui"
const val KEY_LIBRARY_LAYOUT = "library_layout"

/** The pager's pages by id, in order: the DAC page, the library (where the app starts) and the tune page. */
private val PAGES = listOf(2, 1, 0)

/**
 * The app's frame: a pager of the DAC, library and tune pages, the page bar under them, the sheets, the incoming-import and sync-all dialogs, and the snackbars.
 * [sheet] and [incoming] come from the activity; [onSheetShown] and [onIncomingDone] tell it they
 * were taken. [onSaveTxt] gets a profile's id and name to save it as text; [onBackup] and
 * [onRestore] start a library backup or restore.
 */
@Composable
fun ContourApp(
    model: AppModel,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    initialPage: Int?,
    sheet: Sheet?,
    onSheetShown: () -> Unit,
    incoming: Incoming?,
    onIncomingDone: () -> Unit,
    onSaveTxt: (String, String) -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    val palette = pal
    val snackbar = remember { SnackbarHostState() }
    val preferences = remember { context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE) }
    val pages = remember { mutableStateOf(PAGES) }
    val pagerState = rememberPagerState(initialPage = 1) { pages.value.size }
    // Set while the pager is moved for the app rather than by a swipe; page-bar taps wait for it.
    val moving = remember { mutableStateOf(false) }
    val sheetState = remember { mutableStateOf<Sheet?>(null) }
    val confirmSync = remember { mutableStateOf(false) }
    val service = remember { mutableStateOf(false) }
    val licences = remember { mutableStateOf(false) }
    val libraryMinimal = remember { mutableStateOf(preferences.getString(KEY_LIBRARY_LAYOUT, "full") == "minimal") }
    val selectionActive = remember { mutableStateOf(false) }
    val tuneActions = remember(sender) { TuneActions(sender, sheetState) }
    val libraryActions = remember(sender, model, scope, context) {
        LibraryActions(sender, sheetState, model, confirmSync, snackbar, scope, context, service, licences, onBackup)
    }
    val insets = WindowInsets.safeDrawing.asPaddingValues()
    val direction = LocalLayoutDirection.current
    val pageContent = PagerPageContent(
        pages, controller, insets.calculateStartPadding(direction), insets.calculateEndPadding(direction),
        scope, context, snackbar, model, sender, editor, tuneActions, libraryActions, preferences, pagerState,
        libraryMinimal, selectionActive,
    )

    // The start: A/B is left and the pager lands on the start page.
    LaunchedEffect(Unit) { ContourAppLambda19(initialPage, sender, scope, moving, pagerState, 0).invoke() }
    // The model asks for a page by id, e.g. the tune page when a profile is opened.
    LaunchedEffect(model, sender) {
        snapshotFlow { model.pageRequest }.filterNotNull()
            .collect(PageRequestCollector(model, sender, scope, pages, pagerState))
    }
    // A sheet the activity asks for opens once A/B is left, and the request is taken.
    LaunchedEffect(sheet) {
        if (sheet != null) {
            sender.leaveAb { sheetState.value = sheet }
            onSheetShown()
        }
    }
    // A swipe that heads for another page ticks once.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.targetPage }.collect { ContourAppAction(0, pagerState.settledPage, pagerState, haptics).invoke() }
    }
    // The profiles are edited for the connected DAC (body 5); the last DAC is remembered, and once
    // it is unplugged it stays the target, across starts too.
    val lastDac = remember(context) { LastDac(context) }
    LaunchedEffect(model, controller.link, controller.protocol) {
        model.refreshImportTarget(controller, lastDac)
        if (controller.link == Link.NO_DAC) model.protocol = model.importTarget
        else (`LifecycleCoroutineScopeImpl$register$1`(model, controller, null, 5) as suspend CoroutineScope.() -> Unit)(this)
    }
    remember(model, snackbar, scope, context) { ContourAppSnackbarEffect(model, snackbar, scope, context) }.Effects()
    // The DAC's settings are read when its page settles, transfers are followed and queued
    // settings drained for as long as the frame is shown.
    val sync = remember(controller) { DeviceSyncActions(controller) }
    val restingPage = remember(pagerState) { derivedStateOf(PagerPageLambda(pagerState) { pages.value.getOrNull(it) }) }
    val onDacPage = restingPage.value == 2
    LaunchedEffect(onDacPage, controller.link) { sync.readSettingsIfOnDacPage(onDacPage) }
    LaunchedEffect(controller.transferring, controller.transfers) {
        if (controller.transferring) sync.clearTransferringAfterDelay()
    }
    LaunchedEffect(controller) { sync.follow() }
    LaunchedEffect(controller) { sync.drain() }

    val titles = pages.value.map { id -> if (id == 2) "DAC" else if (id == 0) "Tune" else "Library" }
    // Page-bar taps are ignored while the app moves the pager.
    val onSelectPage: (Int) -> Unit = { page -> DacClientAction(sender, moving, scope, moving, pagerState, 6).invoke(page) }

    Box(Modifier.fillMaxSize().background(palette.bg).testTag("contour_app")) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth().testTag("pager")) { page ->
                with(pageContent) { Content(page) }
            }
            ContourAppSlot(pagerState, titles, onSelectPage, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), 0)
                .Content()
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)) { ContourAppLambda0(0)(it) }
    }

    when (val open = sheetState.value) {
        is Sheet.New -> NewSheet(model, editor, { sheetState.value = null }, { sheetState.value = null }) {
            sheetState.value = null
            onRestore()
        }
        // Body 18 names the file "<name> Filters.txt", characters file systems refuse made spaces.
        is Sheet.Edit -> EditSheet(model, open.id, { sheetState.value = null }) { m, id ->
            GapComposerLambda(m, id, onSaveTxt, 18).invoke()
        }
        is Sheet.Value -> ParamSheet(model, open.param) { sheetState.value = null }
        is Sheet.Band -> BandSheet(model, open.index) { sheetState.value = null }
        null -> {}
    }
    if (confirmSync.value) {
        AlertDialog(
            onDismissRequest = { confirmSync.value = false },
            confirmButton = { ContourAppLambda12(model, scope, context, snackbar, confirmSync, 0)() },
            dismissButton = { ContourAppLambda13(confirmSync, 0)() },
            text = { Text(stringResource(R.string.library_action_save_all_description)) },
        )
    }
    if (incoming != null) {
        IncomingDialog(model, incoming, onIncomingDone)
    }
    if (service.value) {
        BackHandler { service.value = false }
        debugScreenContent(controller) { service.value = false }()
    }
    if (licences.value) {
        BackHandler { licences.value = false }
        ActionContent({ licences.value = false }, 1)()
    }
}

/**
 * Asks whether to import EQ text shared with or opened in the app. Text with bands is imported as
 * a new profile under the name it came with; otherwise the dialog says why it can't be.
 */
@Composable
internal fun IncomingDialog(model: AppModel, incoming: Incoming, onDone: () -> Unit) {
    val read = remember(incoming) { incoming.payload?.let { readEq(it) } }
    val parsed: ImportedEq? = read?.first
    val applicable = parsed != null && parsed.bands.isNotEmpty()
    AlertDialog(
        onDismissRequest = onDone,
        title = { IncomingTitle(applicable)() },
        text = { ContourAppContent(parsed, applicable, incoming, read?.second)() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (parsed != null && applicable) model.create(parsed.bands, parsed.preampDb, incoming.name)
                    onDone()
                },
                modifier = Modifier.testTag("incoming_import"),
            ) { ImportActionLabel(applicable)(this) }
        },
        dismissButton = if (applicable) {
            { TextButton(onDone, Modifier.testTag("incoming_cancel"), content = cancelLabel) }
        } else {
            null
        },
    )
}
