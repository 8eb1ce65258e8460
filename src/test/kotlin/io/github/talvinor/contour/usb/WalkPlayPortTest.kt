/*
 * Checks that WalkPlayPort reports FailureText.NO_ANSWER for a device that takes every report but
 * answers none. With silent set, the stub queues nothing. Each read then waits out its timeout on
 * Robolectric's clock and returns -1.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.stubs.WalkPlayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class WalkPlayPortTest {
    @Test
    fun aDacThatDoesNotAnswerTakesTheNoAnswerPath() {
        val dac = WalkPlayStub().attach().apply { silent = true }
        HidTransport.open(StubDac.manager(), dac.device).use { t ->
            val port = WalkPlayPort(t, DacHandle(dac.device, DeviceTarget.MICRO, "micro"))
            // Drops the first byte of WalkPlay.report, leaving 63 bytes to pass to request.
            val slotRead = WalkPlay.report(0x80, 0x0C).copyOfRange(1, 64)
            val e = assertThrows(IOException::class.java) { port.request(0x4B, slotRead) { true } }
            assertEquals(FailureText.NO_ANSWER, FailureText.of(e))
        }
    }
}
