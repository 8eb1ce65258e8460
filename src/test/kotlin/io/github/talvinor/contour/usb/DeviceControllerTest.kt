/*
 * Tests DeviceController against stub DACs reached through USB shadows, all under Robolectric.
 * Coroutines run on a Dispatchers.Main scope, and the test thread pumps the main looper until a
 * condition holds. run() turns a suspend call into a plain return value, or a rethrown failure.
 * Most tests attach a stub through connected(), wait for the first snapshot, then send, switch
 * slots, reset or probe. Each test checks the outcome both against the controller's reads and
 * against the stub's own state. After every test, USB work is awaited before the scope is
 * cancelled.
 */
package io.github.talvinor.contour.usb

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.KtMicroStub
import io.github.talvinor.contour.stubs.MoondropDuskStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.stubs.WalkPlayStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class DeviceControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val controller = DeviceController(app, AppConfig(app))
    /**
     * The scope runs on the main looper, which only moves forward when until() pumps it. It is
     * cancelled in stop() after USB work is idle.
     */
    private val main = CoroutineScope(Dispatchers.Main)
    /**
     * Warm is a two-band profile with a manual -4 dB preamp. Band arguments are id, type,
     * frequency, gain, Q and enabled.
     */
    private val warm = Profile(
        "p", "Warm", bands = listOf(
            Band("a", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true),
            Band("b", FilterType.PEAK, 3000.0, -2.5, 1.4, true),
        ), preampDb = -4.0,
    )

    @After
    fun stop() {
        awaitUsbIdle()
        main.cancel()
    }

    private fun until(done: () -> Boolean) = runMainLooperUntil(done)

    /**
     * The block is launched on main, and its value or exception is stored with runCatching. The
     * looper is pumped until result is set, then getOrThrow either returns the value or rethrows
     * the failure on the test thread. A block that never finishes keeps until() waiting.
     */
    private fun <T> run(block: suspend () -> T): T {
        var result: Result<T>? = null
        main.launch { result = runCatching { block() } }
        until { result != null }
        return result!!.getOrThrow()
    }

    /** The controller following the DAC, once it has read [dac]. */
    private fun connected(dac: StubDac): StubDac {
        // follow() starts before the stub attaches, so the controller sees the device arrive. The
        // test waits only for the first snapshot, not for any slot scan.
        main.launch { controller.follow() }
        dac.attach()
        until { controller.snapshot != null }
        return dac
    }

    @Test
    fun seesTheDacAsksForPermissionReadsItAndLetsItGo() {
        main.launch { controller.follow() }
        val dac = WalkPlayStub().attach(hasPermission = false)
        // The stub is attached without permission, so the first change away from NO_DAC must be
        // NEEDS_PERMISSION. The protocol is already known at that point.
        until { controller.link != Link.NO_DAC }
        assertEquals(Link.NEEDS_PERMISSION, controller.link)
        assertEquals("Protocol Micro", controller.protocol.caps.name)
        controller.requestPermission()
        // FLAG_NO_CREATE only returns an existing PendingIntent, and returns null otherwise. A
        // non-null result means requestPermission registered the broadcast with this action and
        // package.
        val asked = PendingIntent.getBroadcast(
            app, 0, Intent(DeviceController.ACTION_USB_PERMISSION).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        assertNotNull(asked)
        // The user allows it, and the system answers the request.
        shadowOf(StubDac.manager()).addOrUpdateUsbDevice(dac.device, true)
        asked!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        until { controller.snapshot != null }
        assertEquals(Link.CONNECTED, controller.link)
        // A freshly read stub holds no bands and a 0 dB preamp.
        assertTrue(controller.contentOf(controller.snapshot!!)!!.holds(warm.copy(bands = emptyList(), preampDb = 0.0)))
        // Once the stub leaves the bus, the link returns to NO_DAC and the snapshot is dropped.
        dac.leaveBus()
        until { controller.link == Link.NO_DAC }
        assertNull(controller.snapshot)
    }

    @Test
    fun writesAProfileThatReadsBackAsWhatTheDacHolds() {
        connected(WalkPlayStub())
        assertFalse(controller.contentOf(controller.snapshot!!)!!.holds(warm))
        val outcome = run { controller.send(warm) }
        // outcome.log is the failure message, so a failed verification prints what happened during
        // the send.
        assertTrue(outcome.log, outcome.verified)
        assertTrue(controller.contentOf(controller.snapshot!!)!!.holds(warm))
    }

    @Test
    fun aWriteThatTakesTheDacOffTheBusIsVerifiedWhenItIsBack() {
        connected(MoondropDuskStub())
        val outcome = run { controller.send(warm) }
        assertTrue(outcome.log, outcome.verified)
        assertTrue(controller.contentOf(controller.snapshot!!)!!.holds(warm))
        // During this write the Dusk stub leaves the bus once, and the controller counts that as
        // one detach.
        assertEquals(1, controller.dacDetaches)
    }

    @Test
    fun aKtMicroSaveIsVerifiedByTheRegistersItsPlanLeftWhenTheDongleIsBack() {
        connected(KtMicroStub())
        val peak = Profile("kt", "Peak", bands = listOf(Band("p", FilterType.PEAK, 1000.0, 4.0, 1.0, true)))
        val outcome = run { controller.send(peak) }
        assertTrue(outcome.log, outcome.verified)
        assertEquals(1, controller.dacDetaches)
    }

    @Test
    fun aDacThatLeavesAndComesBackBeforeTheSendWaitsIsStillVerified() {
        // The KT Micro's read needs no step first and settles the write; the Dusk selects its
        // Custom EQ again before the read.
        for (dac in listOf(KtMicroStub(), MoondropDuskStub())) {
            // restartsAtOnce is set on each stub before its send. After the loop, the stub leaves
            // the bus, so the next iteration starts with no DAC.
            connected(dac).restartsAtOnce = true
            // Dropping Warm's first band sends only the 3000 Hz peak.
            val outcome = run { controller.send(warm.copy(bands = warm.bands.drop(1))) }
            assertTrue(outcome.log, outcome.verified)
            dac.leaveBus()
            until { controller.link == Link.NO_DAC }
        }
    }

    @Test
    fun scansTheUserSlotsAndSwitchesBack() {
        val dac = FiioStub(GeneratedDevices.FIIO_KA15)
        connected(dac)
        until { !controller.scanning }
        // After the scan, the stub is back on slot 0, and slots 7, 8 and 9 have been read.
        assertEquals(0, dac.active)
        assertEquals(setOf(7, 8, 9), controller.scanned.toSet())
        val read = run { controller.switchSlot(8) }!!
        assertEquals(8, read.nativeState!!.raw.activeSlot)
        val outcome = run { controller.send(warm) }
        assertTrue(outcome.log, outcome.verified)
        // Sending after a switch to slot 8 writes slot 8 only, so slot 7 does not hold Warm.
        assertTrue(controller.holds(8, warm))
        assertFalse(controller.holds(7, warm))
    }

    @Test
    fun aFiioResetCopiesResetsAndRestores() {
        val dac = connected(FiioStub(GeneratedDevices.FIIO_KA15)) as FiioStub
        until { !controller.scanning }
        run { controller.switchSlot(8) }
        run { controller.send(warm) }
        controller.factoryReset()
        // The reset pauses at the replug step. By then, slot 8's bank on the stub is already
        // empty.
        until { controller.resetUi == ResetUi.Running(ResetUi.Step.REPLUG) }
        assertEquals(0, dac.bank(8).count)
        // Detaching and then reattaching the stub completes the replug, which lets the reset reach
        // a Result.
        dac.leaveBus()
        dac.attach()
        until { controller.resetUi is ResetUi.Result }
        val backup = controller.resetBackup as FiioResetBackup
        val handle = controller.findDac()!!
        // The backup taken before the reset is written back through the client, using the handle
        // of the DAC found again. Slot 8 then carries the name Warm once more.
        val restored = run { controller.client.withDevice(handle, true) { controller.client.restoreFiio(handle, backup) } }
        assertTrue(restored.lines.toString(), restored.ok)
        assertEquals("Warm", dac.name(8))
    }

    @Test
    fun aWalkPlayResetKeepsItsCopyInItsTextForm() {
        // The channel is a shared setting. The finally block puts RELEASE back even if an
        // assertion fails.
        Proven.channel = BuildChannel.PERF
        try {
            val dac = connected(WalkPlayStub())
            controller.factoryReset()
            until { controller.resetUi == ResetUi.Running(ResetUi.Step.REPLUG) }
            dac.leaveBus()
            dac.attach()
            until { controller.resetUi is ResetUi.Result }
            // The Result names the backup file, which is resolved against the app's files
            // directory.
            val copy = File(app.filesDir, (controller.resetUi as ResetUi.Result).backupFile).readLines()
            assertEquals("contour-walkplay-reset-backup 1", copy.first())
            // The copy is checked for one exact line from the text form, and the whole file is
            // printed if it is missing.
            assertTrue(copy.toString(), "band 0 50 256 0 2" in copy)
        } finally {
            Proven.channel = BuildChannel.RELEASE
        }
    }

    @Test
    fun whatTheDacHoldsOpensAsAProfileAndIsFoundAgainOnTheNextRead() {
        val model = AppModel(ProfileStore(app.filesDir), ProfileNames(app), main)
        // The editor is constructed on the same model, controller and scope, without being kept in
        // a variable.
        DacEditor(model, controller, main)
        run { model.load() }
        connected(WalkPlayStub())
        run { controller.send(warm) }
        val before = model.profiles.size
        // A read that queries the DAC imports what the DAC holds as one new profile and makes it
        // current.
        controller.refresh(queryDac = true)
        until { model.profiles.size == before + 1 }
        val imported = model.current!!
        assertTrue(controller.contentOf(controller.snapshot!!)!!.holds(imported))
        // Another profile is chosen, then the DAC is read again. The current profile must move
        // back to the imported one, and the profile count must stay at before + 1.
        model.choose(model.profiles.first { it.id != imported.id }.id, false)
        controller.refresh(queryDac = true)
        until { model.currentId == imported.id }
        assertEquals(before + 1, model.profiles.size)
    }

    @Test
    fun aProbeListsWhatTheDacAnswers() {
        connected(WalkPlayStub())
        // The probe writes its report into a temporary file, and the test reads that file line by
        // line.
        val file = File.createTempFile("probe", ".txt")
        run { controller.probe("test", file) }
        val lines = file.readLines()
        // Each command goes out and its answer is listed; the one the DAC leaves unanswered says so.
        assertTrue(lines.any { it.endsWith("walkplay 0x11 RX 4b 80 11 01 01" + " 00".repeat(59)) })
        assertTrue(lines.any { it.endsWith("walkplay 0x1b no reply") })
        assertTrue(lines.any { it.endsWith("summary walkplay 5/6") })
        // The USB audio layer finds the feature unit on the playback path and reads its volume.
        assertTrue(lines.any { it.endsWith("uac FU 0x02 is on the playback path") })
        assertTrue(lines.any { it.endsWith("uac FU 0x02 ch0 vol-cur RX -6.00 dB") })
    }

    @Test
    fun failuresSayWhatWentWrong() {
        // Refused: without permission nothing is read or written, and the send says so.
        main.launch { controller.follow() }
        val dac = WalkPlayStub().attach(hasPermission = false)
        until { controller.link == Link.NEEDS_PERMISSION }
        controller.requestPermission()
        // A broadcast with EXTRA_PERMISSION_GRANTED set to false stands for the user's refusal.
        // Idling the looper delivers it before the link is checked.
        app.sendBroadcast(Intent(DeviceController.ACTION_USB_PERMISSION).setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Link.NEEDS_PERMISSION, controller.link)
        // With permission still refused, the send returns an outcome that is not verified.
        assertFalse(run { controller.send(warm) }.verified)
        // No answer: the read fails with the text that says so.
        shadowOf(StubDac.manager()).addOrUpdateUsbDevice(dac.device, true)
        // Permission is granted now, but the silent stub does not reply, so a queried read sets
        // controller.error.
        dac.silent = true
        controller.refresh(queryDac = true)
        until { controller.error != null }
        assertEquals(FailureText.NO_ANSWER, controller.error)
        dac.leaveBus()
        // Gone mid-write: the DAC leaves the bus as the first band reaches it.
        LeavesMidWrite().attach()
        until { controller.snapshot != null }
        val gone = run { controller.send(warm) }
        assertFalse(gone.verified)
        assertEquals(FailureText.GONE, gone.reason)
        assertEquals(warm, controller.interruptedSend)
    }

    /** A Protocol Micro that leaves the bus as the first band record of a write reaches it. */
    private class LeavesMidWrite : StubDac(0x3302, 1, "Protocol Micro", vendorDescriptor(0x4B, 63)) {
        /**
         * An inner WalkPlayStub answers every report this stub passes on.
         */
        private val micro = WalkPlayStub()

        override fun onReport(report: ByteArray) {
            // A report with these two bytes at positions 1 and 2 makes the stub leave the bus with
            // no reply. Any other report is handed to the inner WalkPlayStub.
            if (u(report, 1) == 0x01 && u(report, 2) == 0x09) return leaveBus()
            micro.output(report)
            // Whatever the inner stub queued in reply is moved into this stub's inbox, so the
            // controller reads the reply from here.
            micro.inbox.drainTo(inbox)
        }
    }
}
