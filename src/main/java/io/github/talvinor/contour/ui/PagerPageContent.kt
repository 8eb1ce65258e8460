/*
 * Draws a single pager page by looking up its kind in `pageKinds`. Kind 2 shows the DAC screen and
 * kind 0 the tune screen; any other kind, or an index with no entry, shows the library. Library
 * layout and selection mode live in `MutableState` objects supplied by the caller, so their values
 * outlive the page. The layout choice is also persisted to `SharedPreferences`.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.dac.DacScreen
import io.github.talvinor.contour.ui.library.LibraryScreen
import io.github.talvinor.contour.ui.tune.TuneScreen
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope

/** The pager's pages; each page is chosen by the kind listed for its index. */
internal class PagerPageContent(
    private val pageKinds: MutableState<List<Int>>,
    private val controller: DeviceController,
    private val edgeStart: Dp,
    private val edgeEnd: Dp,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val model: AppModel,
    private val sender: Sender,
    private val dacEditor: DacEditor,
    private val tuneActions: TuneActions,
    private val libraryActions: LibraryActions,
    private val preferences: SharedPreferences,
    private val pagerState: PagerState,
    private val libraryFlag: MutableState<Boolean>,
    private val selectedFlag: MutableState<Boolean>,
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        // `getOrNull` returns null for an index past the list, and null falls through to the
        // library branch; with kinds [0, 2], page 2 therefore shows the library.
        when (pageKinds.value.getOrNull(page)) {
            // Test tags let UI tests find each page kind.
            2 -> Box(Modifier.fillMaxSize().testTag("page_dac")) {
                // The feedback object is keyed only on `scope` and `context`, so it is rebuilt
                // when either changes; the `snackbarHostState` captured at that point stays in
                // use.
                val feedback = remember(scope, context) {
                    ContourAppFeedback(snackbarHostState, scope, context)
                }
                DacScreen(
                    controller = controller,
                    edgeStart = edgeStart,
                    edgeEnd = edgeEnd,
                    feedback = feedback,
                )
            }
            0 -> Box(Modifier.fillMaxSize().testTag("page_tune")) {
                TuneScreen(model, controller, sender, dacEditor, tuneActions, edgeStart, edgeEnd)
            }
            else -> Box(Modifier.fillMaxSize().testTag("page_library")) {
                // Reading `.value` here makes this page recompose whenever the layout flag
                // changes.
                val libraryMinimal = libraryFlag.value
                // Keyed on `preferences`, so recompositions reuse one lambda instance. It updates
                // the in-memory state first, then stores "minimal" or "full"; `apply()` writes to
                // disk asynchronously.
                val onLibraryMinimalChange: (Boolean) -> Unit =
                    remember(preferences) { { minimal ->
                        libraryFlag.value = minimal
                        preferences.edit()
                            .putString(KEY_LIBRARY_LAYOUT, if (minimal) "minimal" else "full")
                            .apply()
                    } }
                // LibraryScreen reports selection mode through onSelectionActiveChange.
                val selectionActive = selectedFlag.value
                // With no keys, this lambda is created once for as long as this branch stays
                // composed, and it writes straight into the shared `selectedFlag`.
                val onSelectionActiveChange: (Boolean) -> Unit =
                    remember { { active: Boolean -> selectedFlag.value = active } }
                // `isCurrent` compares against `settledPage`, so it changes only after a swipe
                // settles, not while the pager is scrolling.
                LibraryScreen(
                    model = model,
                    controller = controller,
                    sender = sender,
                    actions = libraryActions,
                    libraryMinimal = libraryMinimal,
                    onLibraryMinimalChange = onLibraryMinimalChange,
                    edgeStart = edgeStart,
                    edgeEnd = edgeEnd,
                    isCurrent = pagerState.settledPage == page,
                    selectionActive = selectionActive,
                    onSelectionActiveChange = onSelectionActiveChange,
                )
            }
        }
    }
}
