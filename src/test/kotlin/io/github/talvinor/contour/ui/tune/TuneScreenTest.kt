/*
 * Exercises the Tune page against a loaded model under Robolectric, with USB shadows and stub DACs
 * standing in for hardware. Every test composes the page through show(), which also renders
 * whichever value or band sheet TuneActions has open. The page is driven by tags and touch input,
 * and results are checked on the model, the controller, the Sender or the stub's registers. Tests
 * that need a device launch controller.follow(), attach a stub, and pump the main looper until the
 * first read and slot scan finish. Only after that do they compose the page. After each test,
 * awaitUsbIdle lets USB work settle.
 */
package io.github.talvinor.contour.ui.tune

import android.app.Application
import android.os.VibratorManager
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.KtMicroStub
import io.github.talvinor.contour.stubs.MoondropDawnStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.WalkPlayStub
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.sheets.BandSheet
import io.github.talvinor.contour.ui.sheets.ParamSheet
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.AppConfig
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.github.talvinor.contour.usb.awaitUsbIdle
import io.github.talvinor.contour.usb.runMainLooperUntil
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The two shadows route UsbManager and device connections to the stub DACs that tests attach.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class TuneScreenTest {
    /**
     * This runs after every test, so USB work still in flight does not leak into the next test.
     */
    @After
    fun stop() = awaitUsbIdle()

    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The model is loaded while the test instance is built, so model.current is already set when
     * show() composes.
     */
    private val model = AppModel(ProfileStore(app.filesDir), ProfileNames(app), MainScope()).also { runBlocking { it.load() } }
    private val controller = DeviceController(app, AppConfig(app))
    private val sender = Sender(controller, MainScope())
    /**
     * The sheet state starts empty, which means no sheet is open until a row or control sets one.
     */
    private val actions = TuneActions(sender, mutableStateOf(null))
    /**
     * The editor shares the same model and controller as the page, so slot switches it makes show
     * up in controller snapshots.
     */
    private val editor = DacEditor(model, controller, MainScope())

    /** The Tune page of the open profile, with the value sheet its actions open. */
    private fun show() = compose.setContent {
        ContourTheme(false) {
            CompositionLocalProvider(LocalHaptics provides Haptics(app)) {
                Box {
                    TuneScreen(model, controller, sender, editor, actions, 0.dp, 0.dp)
                    (actions.sheetState.value as? Sheet.Value)?.let { ParamSheet(model, it.param) { actions.sheetState.value = null } }
                    (actions.sheetState.value as? Sheet.Band)?.let { BandSheet(model, it.index) { actions.sheetState.value = null } }
                }
            }
        }
    }

    /**
     * The graph is captured as a bitmap so that two renders can be compared pixel for pixel with
     * sameAs.
     */
    private fun graph() = compose.onNodeWithTag("response_graph").captureToImage().asAndroidBitmap()

    /** Types [text] into the value sheet of [tag]'s row. */
    private fun type(tag: String, text: String) {
        // The row is scrolled into view first, because rows lower on the page may be off screen
        // and a click there would not land.
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.onNodeWithTag("value_input").performTextReplacement(text)
        compose.onNodeWithTag("value_done").performClick()
        // Waiting after Done means the model already holds the typed value when the caller reads
        // it.
        compose.waitForIdle()
    }

    @Test
    fun showsTheOpenProfilesBandsAndItsResponse() {
        show()
        val bands = model.current!!.bands
        // The last band's chip is looked up by index, and it must appear exactly once.
        compose.onAllNodesWithTag("band_${bands.size - 1}").assertCountEquals(1)
        // The frequency row shows band 0's frequency, formatted the same way Param.FREQ.number
        // formats it with false.
        compose.onNodeWithTag("param_freq").assertTextContains(Param.FREQ.number(bands[0].freqHz, false), substring = true)
        val before = graph()
        // Raising band 0 by 6 dB must change the rendered curve, so the two bitmaps differ.
        model.setBand(0, bands[0].copy(gainDb = bands[0].gainDb + 6.0))
        compose.waitForIdle()
        assertFalse(before.sameAs(graph()))
    }

    @Test
    fun addsSelectsAndDeletesBands() {
        show()
        val n = model.current!!.bands.size
        // Adding appends a band and selects it. With n bands, the new one is at index n.
        compose.onNodeWithTag("chip_add").performClick()
        compose.waitForIdle()
        assertEquals(n + 1, model.current!!.bands.size)
        assertEquals(n, model.selectedBand)
        compose.onNodeWithTag("band_0").performClick()
        assertEquals(0, model.selectedBand)
        // The second band's id is kept so the test can check that removing the selected band 0
        // shifts that band down to index 0.
        val second = model.current!!.bands[1].id
        compose.onNodeWithTag("chip_remove").performClick()
        compose.waitForIdle()
        assertEquals(n, model.current!!.bands.size)
        assertEquals(second, model.current!!.bands[0].id)
    }

    @Test
    fun typedValuesAndTheTypeChangeTheSelectedBand() {
        show()
        // The type button applies to the selected band, which is band 0 here. The three typed
        // values go to the same band.
        compose.onNodeWithTag("type_low_shelf").performScrollTo().performClick()
        type("param_freq", "250")
        type("param_gain", "-3.5")
        type("param_q", "0.9")
        val band = model.current!!.bands[0]
        assertEquals(FilterType.LOW_SHELF, band.type)
        assertEquals(listOf(250.0, -3.5, 0.9), listOf(band.freqHz, band.gainDb, band.q))
        compose.onNodeWithTag("param_gain").assertTextContains("-3.5", substring = true)
        // Done on the value sheet closes it, so no sheet state is left behind.
        assertNull(actions.sheetState.value)
    }

    @Test
    fun theAutoPreampFollowsThePeakAndAManualOneHolds() {
        show()
        // The auto preamp is read before the edit. Lifting band 0 to 11 dB raises the peak, so the
        // auto value must drop.
        val auto = model.shownPreamp(model.current!!)
        model.setBand(0, model.current!!.bands[0].copy(gainDb = 11.0))
        compose.waitForIdle()
        assertTrue(model.shownPreamp(model.current!!) < auto)
        compose.onNodeWithTag("tune_preamp").assertTextContains(Param.PREAMP.number(model.shownPreamp(model.current!!), false), substring = true)
        // A typed preamp becomes a manual value. The next band edit, down to 2 dB, must leave it
        // at exactly -15.
        type("tune_preamp", "-15")
        model.setBand(0, model.current!!.bands[0].copy(gainDb = 2.0))
        compose.waitForIdle()
        assertEquals(-15.0, model.shownPreamp(model.current!!), 1e-9)
        compose.onNodeWithTag("tune_preamp").assertTextContains("-15", substring = true)
        // A drag to the right along the bar raises it by hand, on the device's step.
        compose.onNodeWithTag("tune_preamp_bar", useUnmergedTree = true).performScrollTo().performTouchInput { swipeRight(centerX, right) }
        compose.waitForIdle()
        val dragged = model.current!!.preampDb!!
        assertTrue(dragged > -15.0)
        // The dragged value must be a whole number of protocol preamp steps. For example, with a
        // step of 0.5, a value of -14.5 gives -29 steps, which multiplies back to -14.5.
        assertEquals(dragged, Math.round(dragged / model.protocol.preampStep) * model.protocol.preampStep, 1e-9)
        // The preamp's sheet puts it back on Auto.
        compose.onNodeWithTag("tune_preamp").performScrollTo().performClick()
        compose.onNodeWithTag("preamp_auto").performClick()
        compose.waitForIdle()
        // Choosing Auto clears the stored preamp to null, and the row goes back to showing the
        // computed value.
        assertNull(model.current!!.preampDb)
        compose.onNodeWithTag("tune_preamp").assertTextContains(Param.PREAMP.number(model.shownPreamp(model.current!!), false), substring = true)
    }

    @Test
    fun anEqWithNoAutoPreampSaysSoOnThePreampSheet() {
        // A shelf too steep for its gain under the Micro's slope form has no finite response.
        model.create(listOf(Band("s", FilterType.LOW_SHELF, 100.0, 12.0, 10.0, true)), null, "Steep")
        show()
        compose.onNodeWithTag("tune_preamp").performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.value_auto_unavailable)).assertExists()
        // With no auto value available, the sheet shows the explanation text and no input field.
        compose.onAllNodesWithTag("value_input").assertCountEquals(0)
    }

    @Test
    fun undoRestoresAnEditRedoTakesItAgainAndClearFlattens() {
        show()
        // The bands are kept before and after the removal, so undo and redo can each be checked
        // against a whole band list.
        val before = model.current!!.bands
        compose.onNodeWithTag("chip_remove").performClick()
        compose.waitForIdle()
        val after = model.current!!.bands
        compose.onNodeWithTag("tune_undo").performClick()
        compose.waitForIdle()
        assertEquals(before, model.current!!.bands)
        compose.onNodeWithTag("tune_redo").performClick()
        compose.waitForIdle()
        assertEquals(after, model.current!!.bands)
        compose.onNodeWithTag("tune_clear").performClick()
        compose.waitForIdle()
        // Clear leaves the open profile in the state AppModel.isClear accepts, whatever bands it
        // had before.
        assertTrue(AppModel.isClear(model.current!!))
    }

    @Test
    fun aTapOnASlotSwitchesTheDacThere() {
        // follow() runs on the main scope, and until() pumps the main looper. The test waits for
        // both the first snapshot and the end of the slot scan before composing.
        MainScope().launch { controller.follow() }
        val dac = FiioStub(GeneratedDevices.FIIO_KA15).attach() as FiioStub
        until { controller.snapshot != null && !controller.scanning }
        show()
        compose.onNodeWithTag("slot_8").performScrollTo().performClick()
        until { controller.snapshot?.nativeState?.raw?.activeSlot == 8 }
        // The tap must reach the stub itself, so its active slot is 8, and the editor must track
        // slot 8 as selected.
        assertEquals(8, dac.active)
        assertEquals(8, editor.selectedSlot)
        // A press on the selected slot is refused (two pulses); one on another slot taps once.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        for ((slot, pulses) in listOf(8 to 2, 9 to 1)) {
            compose.onNodeWithTag("slot_$slot").performTouchInput { down(center) }
            compose.waitForIdle()
            // Pulses are counted as pattern entries equal to 10. The selected slot 8 should give
            // two, and slot 9 should give one.
            assertEquals(pulses, vibrator.pattern.count { it == 10L })
            // The press is cancelled rather than released, so it does not go through as a click
            // and switch the slot.
            compose.onNodeWithTag("slot_$slot").performTouchInput { cancel() }
        }
        // A long press opens the rename dialog for slot 9.
        compose.onNodeWithTag("slot_9").performTouchInput { longClick() }
        compose.onNodeWithTag("slot_name").performTextReplacement("Bright")
        compose.onNodeWithTag("slot_rename_confirm").performClick()
        // The test waits until the rename has finished and a fresh snapshot carries the new name.
        // It then checks that the stub stored the name too.
        until { !controller.renaming && controller.snapshot?.nativeState?.names?.get(9) == "Bright" }
        assertEquals("Bright", dac.name(9))
        // The slot's own name can't be confirmed.
        compose.onNodeWithTag("slot_9").performTouchInput { longClick() }
        // The dialog opens with the slot's current name, Bright, and confirming that unchanged
        // name is disabled.
        compose.onNodeWithTag("slot_rename_confirm").assertIsNotEnabled()
    }

    @Test
    fun aDragOnTheSelectedNodeMovesItsFrequencyAndGainAsOneUndoStepAndStopsAtTheRange() {
        show()
        val before = model.current!!.bands[0]
        val caps = model.protocol.caps
        // Each call maps band 0's current frequency and gain to pixels. It uses the same PlotMap
        // inputs the graph uses: node size, GRAPH_PAD and the protocol's gain range. The swipe
        // then starts exactly on the node and lasts 400 ms.
        fun dragNode(dx: Float, dy: Float) = compose.onNodeWithTag("response_graph").performTouchInput {
            val band = model.current!!.bands[0]
            val map = PlotMap(width.toFloat(), height.toFloat(), GRAPH_PAD.toPx(), caps.gainMinDb, caps.gainMaxDb)
            val node = Offset(map.x(band.freqHz), map.y(band.gainDb))
            swipe(node, node + Offset(dx, dy), 400)
        }
        // Screen y grows downward, so a drag of -40 px raises the gain, and a drag of +60 px
        // raises the frequency.
        dragNode(60f, -40f)
        compose.waitForIdle()
        val moved = model.current!!.bands[0]
        assertTrue(moved.freqHz > before.freqHz && moved.gainDb > before.gainDb)
        compose.onNodeWithTag("param_freq").assertTextContains(Param.FREQ.number(moved.freqHz, false), substring = true)
        compose.onNodeWithTag("tune_undo").performClick()
        compose.waitForIdle()
        // A single undo brings back the whole band from before the drag. That shows the drag's
        // moves were recorded as one step.
        assertEquals(before, model.current!!.bands[0])
        // A drag 5000 px upward overshoots the graph, so the gain must clamp to the protocol's
        // maximum.
        dragNode(0f, -5000f)
        compose.waitForIdle()
        assertEquals(caps.gainMaxDb, model.current!!.bands[0].gainDb, 1e-9)
    }

    @Test
    fun aHoldOnTheFootSendsTheProfileAndTheFootThenSaysItIsOnTheDac() {
        MainScope().launch { controller.follow() }
        WalkPlayStub().attach()
        until { controller.snapshot != null && !controller.scanning }
        // The profile named Warm is opened, so the foot shows the hold-to-send prompt for it.
        model.choose(model.profiles.first { it.name == "Warm" }.id, false)
        show()
        compose.onNodeWithTag("tune_foot").assertTextContains(app.getString(R.string.tune_hold_send))
        // The hold lasts 1000 ms. The foot's text then changes only once the send has finished and
        // the model records the current profile as last sent.
        compose.onNodeWithTag("tune_foot").performTouchInput { longClick(durationMillis = 1000) }
        until { sender.sendingId == null && model.lastSentId == model.currentId }
        compose.onNodeWithTag("tune_foot").assertTextContains(app.getString(R.string.tune_hold_on_dac))
    }

    @Test
    fun aBandTheDacRefusesBlocksTheFootAndTheBlockIsLoggedOnce() {
        MainScope().launch { controller.follow() }
        KtMicroStub().attach()
        until { controller.snapshot != null && !controller.scanning }
        // The model takes the attached KT Micro's protocol, so the band checks that feed the foot
        // use that device's rules.
        model.protocol = controller.protocol
        model.create(listOf(Band("b", FilterType.LOW_SHELF, 105.0, 6.0, 0.7, true)), null, "Bass")
        show()
        // With that protocol, the first band's low shelf is rejected, and the foot shows the band
        // number and the reason.
        compose.onNodeWithTag("tune_foot").assertTextContains("BAND 1: TYPE UNSUPPORTED - EDIT BAND")
        // Editing the band's gain keeps the same refusal in place. The log check shows the
        // repeated block was written only once under ContourUsb.
        model.setBand(0, model.current!!.bands[0].copy(gainDb = 5.0))
        compose.waitForIdle()
        assertEquals(1, ShadowLog.getLogsForTag("ContourUsb").count { it.msg.startsWith("SEND BLOCKED (1)") })
    }

    @Test
    fun theDawnOnOneOfItsOwnPresetsShowsItsNote() {
        MainScope().launch { controller.follow() }
        MoondropDawnStub().attach()
        until { controller.snapshot != null && !controller.scanning }
        show()
        // The notes text is read from the tagged node's child, and it needs to contain only the
        // quoted phrase.
        compose.onNodeWithTag("family_notes").onChild().assertTextContains("EQ index 0, one of its own presets", substring = true)
        compose.onNodeWithTag("tune_foot").assertTextContains(app.getString(R.string.tune_hold_preset))
    }

    @Test
    fun aTapOnTheSelectedBandOpensItsSheetToTurnItOffOrDeleteIt() {
        show()
        val n = model.current!!.bands.size
        // Band 0 is already selected, so a single tap opens its sheet instead of selecting it.
        compose.onNodeWithTag("band_0").performClick()
        compose.onNodeWithTag("band_toggle").performClick()
        compose.waitForIdle()
        assertFalse(model.current!!.bands[0].enabled)
        // Band 1 is not selected, so the first tap selects it and the second opens its sheet.
        compose.onNodeWithTag("band_1").performClick().performClick()
        compose.onNodeWithTag("band_delete").performClick()
        compose.waitForIdle()
        assertEquals(n - 1, model.current!!.bands.size)
    }

    @Test
    fun abPlaysTheProfileThenTheFlatReferenceFromRamAndLeavingPutsTheDacBack() {
        MainScope().launch { controller.follow() }
        val dac = WalkPlayStub().attach() as WalkPlayStub
        until { controller.snapshot != null && !controller.scanning }
        // The Sender is marked as being in the foreground before the A/B test runs.
        sender.foreground = true
        model.choose(model.profiles.first { it.name == "Warm" }.id, false)
        // Frequency, Q, gain and type of each band (its coefficients follow from them).
        fun registers() = List(8) { dac.record(it).copyOfRange(20, 30).toList() }
        // These are the stub's factory registers, before any A/B playback.
        val held = registers()
        show()
        compose.onNodeWithTag("tune_ab").performClick()
        // The test waits until an A/B profile is set and no A/B step is still running, so the
        // registers hold the profile.
        until { sender.abProfileId != null && !sender.abBusy }
        // Warm's first band plays where the factory flat had its 50 Hz peak.
        assertTrue(registers()[0] != held[0])
        compose.onNodeWithTag("tune_ab").performClick()
        // The second tap switches to B, which bypasses the EQ on the controller, and the button
        // then reads B.
        until { controller.abBypassed && !sender.abBusy }
        compose.onNodeWithTag("tune_ab").assertTextContains("B")
        sender.leaveAb {}
        until { sender.abJob == null }
        // Leaving A/B must restore every register that was read to its value from before, and turn
        // the bypass off.
        assertEquals(held, registers())
        assertFalse(controller.abBypassed)
    }

    /**
     * This wraps runMainLooperUntil, which pumps the main looper until done returns true.
     */
    private fun until(done: () -> Boolean) = runMainLooperUntil(done)
}
