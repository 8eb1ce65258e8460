/*
 * Checks a NativeSession against a stubbed FIIO KA15 under Robolectric, with the USB connection
 * and USB manager shadowed. Each session opens a HidTransport on the stub's device, wraps it in a
 * SharingConfig and closes it when the body returns. The tests write profiles to user slots and
 * read back the raw bytes, slot names and a volume setting. They check that the codec refuses
 * slots outside the user range, filter types the DAC lacks and an unacceptable name. The last test
 * backs up the user slots, factory resets the DAC and restores the backup.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.usb.DacHandle
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.SharingConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class NativeSessionTest {
    /**
     * getValue throws at construction if no "fiio-ka15" record exists, so every test here fails at
     * once instead of running against the wrong device.
     */
    private val target = DeviceTarget.byRecord.getValue("fiio-ka15")
    private val bass = Profile(
        "b", "Bass", bands = listOf(
            Band("a", FilterType.LOW_SHELF, 90.0, 5.5, 0.71, true),
            Band("b", FilterType.PEAK, 2400.0, -3.2, 1.8, true),
        ), preampDb = -6.0,
    )
    private val vocal = Profile("v", "Vocal", bands = listOf(Band("a", FilterType.PEAK, 1200.0, 2.0, 1.0, true)), preampDb = -2.5)

    /**
     * The transport is opened per call and closed by use even when the body throws. requireNotNull
     * fails fast if the target carries no fiio description.
     */
    private fun <T> session(dac: StubDac, body: (NativeSession) -> T): T =
        HidTransport.open(StubDac.manager(), dac.device, requireNotNull(target.fiio)).use { t ->
            body(NativeSession(target, SharingConfig(target, DacHandle(dac.device, target, "ka15"), t)))
        }

    /**
     * Band ids are blanked on both sides, so only type, frequency, gain, Q and the enabled flag
     * decide equality. A band decoded from raw bytes need not carry the profile's ids.
     */
    private fun same(a: List<Band>, b: List<Band>) = assertEquals(a.map { it.copy(id = "") }, b.map { it.copy(id = "") })

    @Test
    fun aProfileWrittenToAUserSlotReadsBackUnderItsNameAndASettingToo() {
        session(FiioStub(GeneratedDevices.FIIO_KA15).attach()) { s ->
            val codec = s.codec()
            // The write runs inside guarded. Its outcome carries verified, a reason that becomes
            // the assertion message on failure, and a readback whose raw bytes are decoded below.
            val written = s.guarded { s.write(bass, 8, null) }
            assertTrue(written.reason, written.verified)
            val raw = requireNotNull(written.readback).raw
            same(bass.bands, codec.importExact(raw).bands)
            assertEquals(-6.0, codec.importExact(raw).preampDb, 0.0)
            assertEquals("Bass", s.readName(codec, 8))
            assertEquals("Jazz", s.guarded(ContourRenameAction(8, s, "Jazz")))
            // The plan for Vocal in slot 8 must not match raw bytes that hold Bass, so matches
            // really tells different contents apart.
            assertFalse(codec.matches(codec.planOnExplicitSend(8, vocal).expected, raw))
            val volume = target.settings.single { it.id == "volume" }
            // Writing 21 to the volume setting must come back as Verified, and a fresh read must
            // return 21.
            assertEquals(SettingWriteOutcome.Verified.INSTANCE, s.writeOne(codec, volume, 21) {})
            assertEquals(21, s.readValue(codec, volume) {})
        }
    }

    @Test
    fun writesGoOnlyToUserSlotsAndOnlyWhatTheDacOffers() {
        val codec = FiioDevice(GeneratedDevices.FIIO_KA15)
        // Slot 3 is not among the user slots (7 to 9 in these tests), so planning a send there
        // throws before any bytes exist.
        assertThrows(IllegalArgumentException::class.java) { codec.planOnExplicitSend(3, bass) }
        val pass = bass.copy(bands = listOf(Band("c", FilterType.LOW_PASS, 8000.0, 0.0, 0.7, true)))
        // The refusal names the band by its 1-based position, its filter type and the device
        // model.
        val refused = assertThrows(IllegalArgumentException::class.java) { codec.planOnExplicitSend(8, pass) }
        assertEquals("Band 1: LOW_PASS is not offered for FIIO KA15", refused.message)
        assertThrows(IllegalArgumentException::class.java) { codec.writeName("Bässe", 8) }
    }

    @Test
    fun aResetRestoresTheBackedUpUserSlotsTheirNamesAndTheSlotTheDacWasOn() {
        val dac = FiioStub(GeneratedDevices.FIIO_KA15)
        session(dac.attach()) { s ->
            s.write(bass, 7, null)
            s.write(vocal, 9, null)
            // The backup is read inside guarded with a deadline one minute past the current
            // elapsed-realtime clock. It records slot 9, the slot last written, as active.
            val backup = s.guarded { s.readResetBackup({}, android.os.SystemClock.elapsedRealtime() + 60_000) }
            assertEquals(9, backup.activeSlot)
            // The ticket names the device model, and echoed must be true after the reset. An empty
            // bank 7 afterwards shows the written slots really were cleared.
            assertTrue(s.factoryReset(FiioResetTicket("FIIO KA15")).echoed)
            assertEquals(0, dac.bank(7).count)
            val result = s.restore(backup, {})
            assertTrue(result.lines.toString(), result.ok)
            // The active slot 9 is reported as USER 3, so slot n shows as USER n-6.
            assertEquals("The DAC is back on USER 3", result.lines.last())
            // Each slot's raw state, read afresh after the restore, must equal its snapshot in the
            // backup. Slot 8 was never written, so it keeps the name USER 2.
            assertEquals(backup.slots.map { it.snapshot }, listOf(7, 8, 9).map { (SessionSlotRead(s, it, 1)() as NativeState.Fiio).raw })
            assertEquals(listOf("Bass", "USER 2", "Vocal"), listOf(7, 8, 9).map { dac.name(it) })
            // A ticket already marked spent is refused, so one ticket allows only one reset.
            assertThrows(IllegalArgumentException::class.java) { s.factoryReset(FiioResetTicket("FIIO KA15").apply { spent = true }) }
        }
    }
}
