/*
 * Drives the service and settings screens under Robolectric with shadowed USB. A DeviceController
 * follows attached DACs on a main-thread scope that is cancelled after each test. The longest test
 * takes a WalkPlay stub from needing permission, through a granted permission broadcast and a
 * probe whose log the screen reads back, to an experimental gain write and a native flat write,
 * each confirmed on the controller's snapshot. The other tests cover the licences page and its
 * clipboard copy, the haptics lab and level, and the switch that enables or disables the USB
 * attach launcher component.
 */
package io.github.talvinor.contour.ui

import android.app.Application
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.R
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.stubs.WalkPlayStub
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class ServiceScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val haptics = Haptics(app)
    private val controller = DeviceController(app, AppConfig(app))
    private val main = CoroutineScope(Dispatchers.Main)

    @After
    fun stop() {
        awaitUsbIdle()
        main.cancel()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        ContourTheme(false) { CompositionLocalProvider(LocalHaptics provides haptics, content = content) }
    }

    private fun until(done: () -> Boolean) = runMainLooperUntil(done)

    /**
     * fetchSemanticsNodes with a substring match returns false when the text is absent, instead of
     * failing like an assertion would.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theServiceScreenAsksForAccessAndItsProbeLogsTheDacsAnswers() {
        main.launch { controller.follow() }
        // The stub is attached without permission, so the controller settles on NEEDS_PERMISSION.
        val dac = WalkPlayStub().attach(hasPermission = false)
        until { controller.link == Link.NEEDS_PERMISSION }
        var closed = false
        // debugScreenContent returns a composable that is invoked here. Its close callback sets
        // closed.
        show { debugScreenContent(controller) { closed = true }() }
        assertTrue(shows("DAC: needs permission"))
        compose.onNodeWithText("Allow USB access").performClick()
        // With FLAG_NO_CREATE this returns only the PendingIntent that the tap registered, so !!
        // fails the test if no permission was requested.
        val asked = PendingIntent.getBroadcast(
            app, 0, Intent(DeviceController.ACTION_USB_PERMISSION).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )!!
        // The shadow manager grants the permission first, and then the broadcast reports it as
        // granted.
        shadowOf(StubDac.manager()).addOrUpdateUsbDevice(dac.device, true)
        asked.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        until { controller.snapshot != null && shows("DAC: connected") }
        compose.onNodeWithText("Probe").performClick()
        // The log lists each command and its answer, then the USB audio layer's, then the summaries.
        val log = File(app.cacheDir, "service.log")
        // The log exists before the probe ends, so the wait is for the " done " marker.
        until { log.exists() && log.readText().contains(" done ") }
        // The screen reads the log back once the probe returns to it.
        var turns = 0
        // turns++ yields the old value, so the main looper runs through 52 checks before the
        // screen is inspected.
        until { turns++ > 50 }
        assertTrue(shows("summary walkplay 5/6"))
        // The raw answer to command 0x02 must appear verbatim in the log.
        assertTrue(log.readText().contains("walkplay 0x02 RX 4b 80 02 02 80"))
        assertTrue(shows("summary uac 5/5"))
        // Experimental and Native ask first, then lower band 1 by 0.5 dB from what the DAC holds
        // (0 dB), then write the factory flat; the last-write line shows each read back.
        compose.onNodeWithText("Experimental").performClick()
        compose.onNodeWithTag("service_prompt_ok").performClick()
        // Band 0 moves from the 0 dB the DAC held to -0.5 dB.
        until { controller.snapshot!!.bands[0].gainDb == -0.5 }
        until { shows("last write: verified YES") }
        compose.onNodeWithText("Native").performClick()
        assertTrue(shows("Write the factory flat EQ (8 x 0 dB, preamp 0) to the DAC and save it to its flash?"))
        compose.onNodeWithTag("service_prompt_ok").performClick()
        until { controller.snapshot!!.bands.all { it.gainDb == 0.0 } }
        // The cast reaches the stub's own preamp, which the flat write must set to 0.
        assertEquals(0, (dac as WalkPlayStub).preampDb)
        compose.onNodeWithText("Close").performClick()
        assertTrue(closed)
    }

    @Test
    fun theLicencesListTheLibrariesAndCopyTheSourceAddress() {
        // ActionContent page 1 shows the licences and page 0 the haptics lab.
        show { ActionContent({}, 1)() }
        assertTrue(shows("is open source"))
        compose.onNodeWithText("Kotlin standard library (Apache License 2.0)").assertExists()
        val url = app.getString(R.string.source_code_url)
        compose.onNodeWithText(url).performScrollTo().performClick()
        // Clicking the source address copies exactly that text to the clipboard.
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithTag("licences").performScrollToNode(hasText("Licensed under the Apache License", substring = true))
    }

    @Test
    fun theHapticsLabPlaysEachEffectAndTheLevelHolds() {
        show { ActionContent({}, 0)() }
        compose.onNodeWithTag("lab_zero click").performScrollTo().performClick()
        val vibrator: Vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The zero click is one 12 ms pulse.
        assertEquals(12L, shadowOf(vibrator).milliseconds)
        compose.onNodeWithTag("haptics_choice").performClick()
        compose.onNodeWithText("High").performClick()
        assertEquals(3, haptics.level)
        // Choosing High sets level 3, and a new Haptics on the same app reads 3, so the level
        // persists.
        assertEquals(3, Haptics(app).level)
    }

    @Test
    fun theLauncherSwitchTurnsTheAttachComponentOffAndOn() {
        show { UsbAttachRow(72.dp) }
        val launcher = ComponentName(app, "io.github.talvinor.contour.UsbAttachLauncher")
        // usb_attach_1 disables the launcher component and usb_attach_0 enables it again.
        compose.onNodeWithTag("usb_attach_1").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(launcher))
        compose.onNodeWithTag("usb_attach_0").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(launcher))
    }
}
