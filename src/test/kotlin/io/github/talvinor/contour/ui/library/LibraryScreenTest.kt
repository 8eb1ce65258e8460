/*
 * Exercises the profile library screen in Robolectric: listing, sending to a stub DAC, selection,
 * swipe actions, reordering, the new-profile slot and the bottom bar. A real controller, sender
 * and model share one main-dispatcher scope. LibraryActions is wired to plain mutable states and a
 * counter, so tests can read the sheet, licences, sync-confirm and backup results directly. show
 * loads the model, waits for loading to end, then composes the screen with minimal and selecting
 * held here and written back through its callbacks. Tests that send attach a stub DAC first and
 * wait for a connected link.
 */
package io.github.talvinor.contour.ui.library

import android.app.Application
import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.WalkPlayStub
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.AppConfig
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import io.github.talvinor.contour.usb.awaitUsbIdle
import io.github.talvinor.contour.usb.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class LibraryScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shared by the controller loops, the sender, the model and the actions; stop cancels it after
     * the USB work is awaited.
     */
    private val main = CoroutineScope(Dispatchers.Main)
    private val controller = DeviceController(app, AppConfig(app))
    /**
     * The sender writes through the controller; tests poll sender.busy to know when a send has
     * finished.
     */
    private val sender = Sender(controller, main)
    private val model = AppModel(ProfileStore(app.filesDir), ProfileNames(app), main)
    private val sheet = mutableStateOf<Sheet?>(null)
    private val licences = mutableStateOf(false)
    private val confirmSync = mutableStateOf(false)
    /**
     * Counts calls of the backup callback handed to LibraryActions.
     */
    private var backups = 0
    /**
     * The states passed here belong to the test, so the screen's actions land where the assertions
     * read them.
     */
    private val actions = LibraryActions(
        sender, sheet, model, confirmSync, SnackbarHostState(), main, app,
        mutableStateOf(false), licences, { backups++ },
    )
    /**
     * Kept outside composition and changed only through the screen's callbacks, so the screen sees
     * its own changes and tests can read them.
     */
    private val minimal = mutableStateOf(true)
    private val selecting = mutableStateOf(false)

    @After
    fun stop() {
        awaitUsbIdle()
        main.cancel()
    }

    /**
     * Delegates to the shared helper that steps the main looper until done holds.
     */
    private fun until(done: () -> Boolean) = runMainLooperUntil(done)

    private fun show() {
        main.launch { model.load() }
        // Composition waits for load to finish, so the first frame already lists the profiles.
        until { !model.loading }
        compose.setContent {
            ContourTheme(false) {
                CompositionLocalProvider(LocalHaptics provides Haptics(app)) {
                    LibraryScreen(
                        model, controller, sender, actions, minimal.value, { minimal.value = it }, 0.dp, 0.dp,
                        true, selecting.value, { selecting.value = it },
                    )
                }
            }
        }
    }

    @Test
    fun listsTheProfilesSendsATappedOneMarksItOnTheDacAndSelectsOnLongPress() {
        main.launch { controller.follow() }
        WalkPlayStub().attach()
        // Waits for a connected link and a snapshot, so the screen has a DAC to send to and a
        // state to mark the sent profile against.
        until { controller.link == Link.CONNECTED && controller.snapshot != null }
        show()
        // Destructures the first two active profiles, so load must give at least two.
        val (first, second) = model.active
        model.active.forEach { compose.onNodeWithTag("library_row_${it.id}").assertIsDisplayed() }
        compose.onNodeWithTag("library_row_${first.id}").performClick()
        // Waits for both lastSentId to change and the sender to go idle, so the DAC line is
        // checked after the send has finished.
        until { model.lastSentId == first.id && !sender.busy }
        compose.waitForIdle()
        assertEquals(first.id, model.lastSentId)
        compose.onNodeWithTag("library_dac_line").assertTextContains("${first.name} on DAC", substring = true)
        // Selecting starts reorder mode, whose frame loop runs until it ends: the clock is driven.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("library_row_${second.id}").performTouchInput { longClick() }
        // With autoAdvance off, frames run only as advanceTimeBy moves the clock, so selection is
        // checked after 500 ms of frame time.
        compose.mainClock.advanceTimeBy(500)
        assertEquals(setOf(second.id), actions.selectedIds.value)
        compose.onNodeWithTag("library_selected_${second.id}").assertIsDisplayed()
        assertTrue(selecting.value)
    }

    /** A press outside an open row only closes it; a row sent then flashes, drawn with its curve. */
    @Test
    fun aPressOutsideAnOpenRowClosesItAndTheRowSentFlashes() {
        main.launch { controller.follow() }
        WalkPlayStub().attach()
        until { controller.link == Link.CONNECTED && controller.snapshot != null }
        show()
        val (first, second) = model.active
        val before = model.lastSentId
        // The swipe runs from 90% to 40% of the width, a half swipe that opens the row's actions.
        compose.onNodeWithTag("library_row_${second.id}").performTouchInput { swipeLeft(right * 0.9f, right * 0.4f) }
        compose.onNodeWithTag("row_action_delete").assertIsDisplayed()
        // This tap lands on another row while one is open; it only closes the open row, so
        // lastSentId stays as it was.
        compose.onNodeWithTag("library_row_${first.id}").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("row_action_delete").assertDoesNotExist()
        assertEquals(before, model.lastSentId)
        compose.onNodeWithTag("library_curve_${first.id}").assertIsDisplayed()
        // From here the clock is driven by hand, so the flash can be caught present and then gone.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("library_row_${first.id}").performClick()
        until { model.lastSentId == first.id && !sender.busy }
        // The flash exists 200 ms after the send and is gone after a further 1500 ms.
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("library_flash_${first.id}").assertExists()
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithTag("library_flash_${first.id}").assertDoesNotExist()
    }

    /** A half swipe opens a row's actions: delete removes the row, archive archives it, restore brings it back. */
    @Test
    fun aSwipeDeletesAndArchivesAndTheArchiveUnarchives() {
        show()
        val (first, second) = model.active
        compose.onNodeWithTag("library_row_${second.id}").performTouchInput { swipeLeft(right * 0.9f, right * 0.4f) }
        compose.onNodeWithTag("row_action_delete").performClick()
        compose.waitForIdle()
        // Once the tombstone is written the row goes, with its undo offered.
        until { model.byId(second.id) == null }
        // recentlyDeleted holds the removed profile, which is what undo brings back.
        assertEquals(second.id, model.recentlyDeleted?.id)
        compose.onNodeWithTag("library_row_${first.id}").performTouchInput { swipeLeft(right * 0.9f, right * 0.4f) }
        compose.onNodeWithTag("row_action_archive").performClick()
        compose.waitForIdle()
        assertTrue(model.byId(first.id)!!.archived)
        // The archive is reached by scrolling the list and opening its header before the archived
        // row can be swiped.
        compose.onNodeWithTag("library_list").performScrollToNode(hasTestTag("archive_header"))
        compose.onNodeWithTag("archive_header").performClick()
        compose.onNodeWithTag("library_list").performScrollToNode(hasTestTag("archive_block"))
        compose.onNodeWithTag("archive_block").assertIsDisplayed()
        // The row is now swiped inside the archive block, where the action offered is restore.
        compose.onNodeWithTag("library_row_${first.id}").performTouchInput { swipeLeft(right * 0.9f, right * 0.4f) }
        compose.onNodeWithTag("row_action_restore").performClick()
        compose.waitForIdle()
        assertFalse(model.byId(first.id)!!.archived)
    }

    @Test
    fun aRowMovedDownASlotStaysThereAfterARestart() {
        show()
        val (first, second) = model.active
        val row = compose.onNodeWithTag("library_row_${first.id}")
        compose.runOnIdle {
            // Moves the row through its accessibility custom action rather than by dragging;
            // runOnIdle runs it after composition has settled.
            row.fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "Move down" }.action()
        }
        compose.waitForIdle()
        assertEquals(listOf(second.id, first.id), model.active.take(2).map { it.id })
        // A second model loaded from the same files directory plays the part of a restart, so the
        // new order must come from storage.
        val again = AppModel(ProfileStore(app.filesDir), ProfileNames(app), main)
        main.launch { again.load() }
        until { !again.loading }
        assertEquals(listOf(second.id, first.id), again.active.take(2).map { it.id })
    }

    @Test
    fun theNewSlotOpensTheNewSheetAndAFullSwipeAsksToSaveAll() {
        show()
        // Test tag of the slot row that opens a new profile.
        val slot = "library_row_library-new-slot"
        compose.onNodeWithTag("library_list").performScrollToNode(hasTestTag(slot))
        compose.onNodeWithTag(slot).performClick()
        compose.waitForIdle()
        assertEquals(Sheet.New, sheet.value)
        // This swipe runs from 98% of the width to the left edge, a full swipe rather than the 90%
        // to 40% half swipe used above. It asks to confirm the sync instead of opening actions.
        compose.onNodeWithTag(slot).performTouchInput { swipeLeft(right * 0.98f, left) }
        compose.waitForIdle()
        assertTrue(confirmSync.value)
    }

    @Test
    fun theBottomBarBacksUpOpensTheLicencesAndGoesBack() {
        show()
        compose.onNodeWithTag("library_list").performScrollToNode(hasTestTag("foot_More"))
        // foot_More leaves minimal mode, and the fuller bar then shows the backup and licences
        // buttons.
        compose.onNodeWithTag("foot_More").performClick()
        compose.waitForIdle()
        assertFalse(minimal.value)
        compose.onNodeWithTag("library_backup").performClick()
        compose.onNodeWithTag("library_licences").performClick()
        compose.waitForIdle()
        // One backup call was made and licences is open; back then returns the bar to minimal.
        assertEquals(1, backups)
        assertTrue(licences.value)
        compose.onNodeWithTag("library_bottom_back").performClick()
        compose.waitForIdle()
        assertTrue(minimal.value)
    }
}
