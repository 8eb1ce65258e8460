/*
 * Drives WalkPlaySession against a WalkPlay stub for the MICRO and TRN targets. Each session runs
 * over a HidTransport that a use block closes. Plans come from DeviceProtocol and must be Ready
 * before they are written. The tests check that a written plan reads back as the same registers
 * and preamp, and that sending the factory reset frame directly is refused. They also check that a
 * TRN setting round-trips, that a write to another slot shows as a mismatch, and that bands,
 * preamp and settings survive a factory reset followed by a restore.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.stubs.WalkPlayStub
import io.github.talvinor.contour.usb.DacHandle
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.WalkPlayPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class WalkPlaySessionTest {
    private val profile = Profile(
        "p", "Warm", bands = listOf(
            Band("a", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true),
            Band("b", FilterType.PEAK, 3000.0, -2.5, 1.4, true),
        ), preampDb = -4.0,
    )

    /**
     * walkplayProfile!! throws if the target has no WalkPlay profile. The port pairs the transport
     * with a handle for the stub's device.
     */
    private fun <T> session(dac: StubDac, target: DeviceTarget, body: (WalkPlaySession) -> T): T =
        HidTransport.open(StubDac.manager(), dac.device).use { t ->
            body(WalkPlaySession(target.walkplayProfile!!, WalkPlayPort(t, DacHandle(dac.device, target, "walkplay"))))
        }

    @Test
    fun aProfileWrittenToTheMicroReadsBackAndFramesItMustNotSendAreRefused() {
        val dac = WalkPlayStub().attach()
        // The cast fails the test unless planning slot 0 gives a Ready plan.
        val ready = DeviceProtocol.MICRO.plan(0, profile) as DevicePlan.Ready
        session(dac, DeviceTarget.MICRO) { s ->
            val outcome = s.io.guarded { s.write(ready) }
            assertTrue(outcome.reason, outcome.verified)
            val read = outcome.readback as WalkPlaySnapshot
            // Bands are compared register by register, and the -4.0 dB preamp reads back as the
            // whole number -4.
            assertEquals(ready.bands.map { it.registers() }, read.bands.map { it.registers })
            assertEquals(-4, read.preampDb)
            // send must throw before anything goes out, and its message says the frame was never
            // sent.
            val refused = assertThrows(IllegalArgumentException::class.java) { s.send(WalkPlay.report(0x01, 0x05, 0x02)) }
            assertTrue(refused.message!!.startsWith("Refused, never sent: 01 05 02 is the factory reset's"))
        }
    }

    @Test
    fun aTrnSettingWrittenReadsBackAndAWriteToAnotherSlotShowsAsAMismatch() {
        val dac = WalkPlayStub(3, "TRN Black Pearl").attach()
        session(dac, DeviceTarget.TRN) { s ->
            assertTrue(s.writeSetting("dac-filter", 3).verified)
            assertEquals(3, s.readValue(WalkPlaySettings.dacFilter))
            val ready = DeviceProtocol.TRN.plan(0, profile) as DevicePlan.Ready
            // The stub reports slot 0, so a plan written to slot 2 ends unverified. The reason
            // gives both numbers: wrote 2, read 0.
            val elsewhere = s.writePlan(ready, 2)
            assertFalse(elsewhere.verified)
            assertTrue(elsewhere.reason!!.endsWith("slot: wrote 2, read 0"))
        }
    }

    @Test
    fun aTrnResetRestoresTheBackedUpBandsPreampAndSettings() {
        // Proven.channel is global state. The finally block puts RELEASE back whatever happens, so
        // later tests do not inherit PERF.
        Proven.channel = BuildChannel.PERF
        try {
            val dac = WalkPlayStub(3, "TRN Black Pearl").attach()
            val trn = WalkPlayProfiles.trn
            session(dac, DeviceTarget.TRN) { s ->
                assertTrue(s.write(DeviceProtocol.TRN.plan(0, profile) as DevicePlan.Ready).verified)
                assertTrue(s.writeSetting("gain-mode", 1).verified)
                val backup = s.io.guarded { s.readResetBackup(android.os.SystemClock.elapsedRealtime() + 60_000) }
                // The reset reports four steps. The bands read afterwards must differ from the
                // backup, otherwise the restore below would prove nothing.
                assertEquals(4, s.factoryReset(trn, FiioResetTicket(trn.name)).steps)
                assertNotEquals(backup.bands, s.read().bands.map { it.registers })
                val result = s.restore(backup, {}, WalkPlaySettings.of(trn))
                assertTrue(result.lines.toString(), result.ok)
                // After the restore, the bands equal the backup again, and gain mode reads back as
                // the 1 written before the reset.
                assertEquals(backup.bands, s.read().bands.map { it.registers })
                assertEquals(1, s.readValue(WalkPlaySettings.gainMode))
            }
        } finally {
            Proven.channel = BuildChannel.RELEASE
        }
    }
}
