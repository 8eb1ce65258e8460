/*
 * Drives the DAC settings page in Robolectric over stub DACs that attach through shadowed USB
 * classes, and checks both what the page shows and what reaches the device. Each test starts the
 * controller's follow and drainSettings loops on a main-dispatcher scope, attaches a stub,
 * composes DacScreen and steps the main looper until the settings are read. User actions then go
 * through the UI, and the test waits on controller state or on the snackbar. The build channel in
 * Proven decides which settings may be written, so tests that write wrap their body in writable,
 * which sets PERF and puts RELEASE back afterwards.
 */
package io.github.talvinor.contour.ui.dac

import android.app.Application
import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.KtMicroStub
import io.github.talvinor.contour.stubs.MoondropDawnStub
import io.github.talvinor.contour.stubs.MoondropDuskStub
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.WalkPlayStub
import io.github.talvinor.contour.ui.ContourAppFeedback
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.usb.AppConfig
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import io.github.talvinor.contour.usb.awaitUsbIdle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class DacScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One controller per test instance, shared by the page, the loops started in pageOver and the
     * assertions that read its settings, link and reset state.
     */
    private val controller = DeviceController(app, AppConfig(app))
    /**
     * Scope on the main dispatcher that owns the controller's loops; stop cancels it.
     */
    private val main = CoroutineScope(Dispatchers.Main)
    /**
     * Held by the test rather than remembered in composition, so assertions can read
     * currentSnackbarData directly.
     */
    private val snackbar = SnackbarHostState()

    @After
    fun stop() {
        // Pending USB work is awaited first, then the scope is cancelled, which ends the follow
        // and drainSettings loops started in pageOver.
        awaitUsbIdle()
        main.cancel()
    }

    private fun page() = compose.setContent {
        ContourTheme(false) {
            CompositionLocalProvider(LocalHaptics provides Haptics(app)) {
                val scope = rememberCoroutineScope()
                // Feedback is built on the test's own snackbar state, so any message the page
                // raises appears in snackbar.currentSnackbarData.
                DacScreen(controller, 0.dp, 0.dp, ContourAppFeedback(snackbar, scope, app))
            }
        }
    }

    /** Runs the main looper, and its clock, until [done] holds. */
    private fun until(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // Each round lets Compose go idle, checks done, then moves the main looper's clock 20 ms
        // so delayed main-thread work runs; the 1 ms sleep gives other threads time to progress.
        // The 20,000 rounds allow 20,000 × 20 ms = 400 s of looper time before the wait fails.
        repeat(20_000) {
            compose.waitForIdle()
            if (done()) return
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(1)
        }
        error("timed out")
    }

    @Test
    fun withNoDacThePageSaysSo() {
        page()
        compose.onNodeWithText("No DAC connected").assertExists()
    }

    /** The page over [dac], once the controller has read its settings. */
    private fun pageOver(dac: StubDac): StubDac {
        // Both loops start before the stub is attached; they run on the main dispatcher as until
        // steps the looper.
        main.launch { controller.follow() }
        main.launch { controller.drainSettings() }
        dac.attach()
        page()
        // Waits for a non-empty settings list and for the scan to end, so tests see the full set
        // of values read from the DAC rather than a partial list.
        until { controller.settings.isNotEmpty() && !controller.scanning }
        return dac
    }

    @Test
    fun listsTheDacsSettingsWithTheValuesItReads() {
        pageOver(FiioStub(GeneratedDevices.FIIO_KA15))
        // 30 is the volume the page must show as read from the DAC, so the slider's label is
        // checked against the value read.
        compose.onNodeWithTag("dac_slider_volume").assert(hasAnyChild(hasText("30")))
        compose.onNodeWithText("USB AUDIO").assertExists()
        compose.onNodeWithText("UAC 2.0").assert(isSelected())
        compose.onNodeWithText("BALANCE").assertExists()
        // Its firmware, read with the settings, as the stand-in holds it.
        compose.onNodeWithTag("dac_firmware").assertTextEquals("FW 1.2.3")
    }

    @Test
    fun aChoiceIsWrittenAndReadBackFromTheDac() = writable {
        pageOver(FiioStub(GeneratedDevices.FIIO_KA15))
        compose.onNodeWithText("LOW").performClick()
        // LOW is only checked as selected once the controller has read gain back as 1, so the
        // check reflects the DAC's value and not just the tap.
        until { controller.settings.first { it.id == "gain" }.value == 1 }
        compose.onNodeWithText("LOW").assert(isSelected())
    }

    @Test
    fun aSliderMovedIsWrittenAndReadBackFromTheDac() = writable {
        pageOver(FiioStub(GeneratedDevices.FIIO_KA15))
        compose.onNodeWithTag("dac_slider_volume").performTouchInput { swipeRight() }
        // A right swipe raises the volume above 30, but by an amount that depends on the swipe.
        // The value is therefore read back from the controller, and the label must match it.
        until { controller.settings.first { it.id == "volume" }.value!! > 30 }
        val read = controller.settings.first { it.id == "volume" }.value.toString()
        compose.onNodeWithTag("dac_slider_volume").assert(hasAnyChild(hasText(read)))
    }

    @Test
    fun aPresetChosenIsSwitchedOnTheDacAndReadBack() {
        pageOver(MoondropDuskStub())
        compose.onNodeWithText("PRESET 1").performClick()
        // The preset control is opened by its current label, PRESET 1, and then option 3 is picked
        // by its tag.
        compose.onNodeWithTag("dac_option_preset_3").performClick()
        until { controller.settings.first { it.id == "preset" }.value == 3 }
        compose.onNodeWithText("PRESET 3").assertExists()
    }

    @Test
    fun aGlobalGainMovedIsReadBackOnceTheDacIsBack() {
        pageOver(KtMicroStub())
        compose.onNodeWithTag("dac_slider_global-gain").performTouchInput { swipeLeft() }
        // This runs without writable. The ?: 15 keeps the check false while the value is null, so
        // the wait ends only once a gain below 15 has been read back.
        until { (controller.settings.first { it.id == "global-gain" }.value ?: 15) < 15 }
    }

    @Test
    fun aWriteTheDacRefusesIsPutBackAndSaysSo() {
        // The stub refuses this write. The page must name the busy DAC and leave ON selected,
        // meaning the control is put back to the value the DAC still holds.
        pageOver(KtMicroStub())
        compose.onNodeWithText("OFF").performClick()
        until { snackbar.currentSnackbarData != null }
        assertEquals("Not set to OFF: the DAC is busy.", snackbar.currentSnackbarData!!.visuals.message)
        compose.onNodeWithText("ON").assert(isSelected())
    }

    @Test
    fun aSettingThisBuildDoesNotWriteIsRefusedByName() {
        // Without writable, this build does not write gain on this DAC. The tap is refused with a
        // snackbar that names the setting, and HIGH stays selected.
        pageOver(FiioStub(GeneratedDevices.FIIO_KA15))
        compose.onNodeWithText("LOW").performClick()
        until { snackbar.currentSnackbarData != null }
        assertEquals("GAIN", snackbar.currentSnackbarData!!.visuals.message)
        compose.onNodeWithText("HIGH").assert(isSelected())
    }

    @Test
    fun aFactoryResetKeepsACopyAndRestoresIt() = writable {
        val dac = pageOver(FiioStub(GeneratedDevices.FIIO_KA15))
        // 120 volume steps and a volume only they allow, to be restored in that order.
        main.launch { controller.writeSetting("volume-steps", 1); controller.writeSetting("volume", 90); controller.readSettings() }
        // Waits for the two writes and the read to finish before resetting, so the copy the reset
        // keeps holds volume 90 under the new step count.
        until { !controller.busy && controller.settings.first { it.id == "volume" }.value == 90 }
        compose.onNodeWithTag("dac_reset_button").performScrollTo().performClick()
        compose.onNodeWithTag("dac_reset_go").performScrollTo().performClick()
        // The reset pauses at the replug step; leaveBus followed by attach plays the part of
        // unplugging the DAC and plugging it back in.
        until { controller.resetUi == ResetUi.Running(ResetUi.Step.REPLUG) }
        compose.onNodeWithText("Unplug the DAC and plug it back in.").assertExists()
        dac.leaveBus()
        dac.attach()
        // Restoring writes to the DAC, so the wait covers both a finished result and a connected
        // link before restore is pressed.
        until { controller.resetUi is ResetUi.Result && controller.link == Link.CONNECTED }
        compose.onNodeWithTag("dac_reset_restore").performScrollTo().performClick()
        until { controller.resetUi is ResetUi.Restored }
        compose.onNodeWithText("Restored.").performScrollTo().assertExists()
        // Writes are logged under the ContourUsb tag. lastIndexOf picks out the writes made by the
        // restore rather than the matching writes made before the reset.
        val writes = ShadowLog.getLogsForTag("ContourUsb").map { it.msg }
        assertTrue(writes.lastIndexOf("write volume-steps: 1") < writes.lastIndexOf("write volume: 90"))
    }

    @Test
    fun aResetNotVerifiedOnTheDacIsNotSentAndOpensNothing() {
        pageOver(WalkPlayStub())
        compose.onNodeWithTag("dac_reset_button").performScrollTo().performClick()
        until { snackbar.currentSnackbarData != null }
        // This DAC's reset is not verified, so the page refuses to send it. resetUi staying Idle
        // shows that no confirm step was opened.
        assertEquals("Not sent - FACTORY RESET is not verified on Protocol Micro yet", snackbar.currentSnackbarData!!.visuals.message)
        assertEquals(ResetUi.Idle, controller.resetUi)
    }

    @Test
    fun theMaxVolumeTrimIsWrittenReadBackAndKept() {
        // The cast gives access to preampDb, which is checked below.
        val dac = pageOver(WalkPlayStub()) as WalkPlayStub
        compose.onNodeWithTag("dac_slider_max-volume").performScrollTo().performTouchInput { swipeLeft() }
        // The ?: 0 keeps the wait going while the value is unread; a left swipe must give a
        // negative trim.
        until { (controller.settings.first { it.id == "max-volume" }.value ?: 0) < 0 }
        val trim = controller.settings.first { it.id == "max-volume" }.value!!
        // The DAC carries the trim in its preamp, and the app started again still has it.
        assertEquals(trim, dac.preampDb)
        // A fresh controller over a new AppConfig reads the same trim, so the trim was stored
        // outside the controller that wrote it.
        assertEquals(trim, DeviceController(app, AppConfig(app)).client.trimFor(DeviceTarget.MICRO))
    }

    @Test
    fun aDawnPreGainMovedIsWrittenAndReadBack() = writable {
        pageOver(MoondropDawnStub())
        compose.onNodeWithTag("dac_slider_pre-gain").performTouchInput { swipeLeft() }
        until { (controller.settings.first { it.id == "pre-gain" }.value ?: 0) < 0 }
    }

    /** Runs [block] in the build channel that writes every setting the DAC has. */
    private fun writable(block: () -> Unit) {
        // Proven.channel is global, so the finally block puts RELEASE back even when block throws,
        // leaving later tests in the release channel.
        Proven.channel = BuildChannel.PERF
        try {
            block()
        } finally {
            Proven.channel = BuildChannel.RELEASE
        }
    }
}
