package io.github.talvinor.contour.usb

import io.github.talvinor.contour.stubs.MoondropDawnStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class HidTransportTest {
    /**
     * Builds a 64-byte report with the given bytes first and zeros after. For example,
     * report(0x4B, 0x80, 0x0F) is 4B 80 0F followed by 61 zero bytes.
     */
    private fun report(vararg bytes: Int) = ByteArray(64).also { r -> bytes.forEachIndexed { i, b -> r[i] = b.toByte() } }

    @Test
    fun carriesReportsToTheDacAndItsAnswersBackUntilItLeavesTheBus() {
        val dac = MoondropDawnStub().attach()
        HidTransport.open(StubDac.manager(), dac.device).use { t ->
            t.send(report(0x4B, 0x01, 0x0F, 0x01, 0x07))
            // A stale answer is dropped by drain; the next one is read with its id first.
            t.send(report(0x4B, 0x80, 0x0F))
            // The stub has already queued its answer to the read above, so drain must drop it for
            // receive to find nothing.
            t.drain()
            // With the inbox empty, the shadow sleeps out the 20 ms on Robolectric's clock and
            // returns -1, and receive gives null.
            assertNull(t.receive(20))
            t.send(report(0x4B, 0x80, 0x0F))
            // The first send set the stub's index to 7, because its payload 01 0F 01 07 stores
            // u(p, 3) % 10 = 7. The answer's fifth byte reads back 7.
            assertArrayEquals(report(0x4B, 0x80, 0x0F, 0x00, 0x07), t.receive(20))
            t.checkSession()
            dac.leaveBus()
            // After leaveBus the stub is off the bus, so every transfer on the connection fails.
            val gone = runCatching { t.checkSession() }.exceptionOrNull()
            assertTrue(gone is IOException && gone.message!!.contains("removed"))
        }
    }

    @Test
    fun openFailuresCarryTheTextsTheProbeTellsApart() {
        fun failure(dac: StubDac) = runCatching { HidTransport.open(StubDac.manager(), dac.device) }.exceptionOrNull()!!.message!!
        assertTrue(failure(MoondropDawnStub(hidInterfaces = 0).attach()).startsWith("no HID interface"))
        assertTrue(failure(MoondropDawnStub(hidInterfaces = 2).attach()).startsWith("No unambiguous"))
        // This stub was never attached, so ShadowDacUsbManager.openDevice returns null.
        assertTrue(failure(MoondropDawnStub()).startsWith("openDevice failed"))
        val held = MoondropDawnStub().attach().apply { heldElsewhere = true }
        // Interface 2 is StubDac.HID, and DAWN PRO2 is the stub's product name.
        assertEquals("claimInterface failed for interface 2 of DAWN PRO2", failure(held))
    }
}
