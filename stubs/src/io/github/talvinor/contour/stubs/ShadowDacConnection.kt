/*
 * Stand-in DAC, test build only: the Robolectric shadow of UsbDeviceConnection that carries the
 * app's USB calls to the StubDac on the bus under the connection's device name. Output reports on
 * the interrupt OUT endpoint go to the stand-in; reads of the interrupt IN endpoint take what it
 * queued. A read that finds nothing waits out its timeout on Robolectric's clock, as a real one
 * does, so the app's deadlines run out. Once the device has left the bus every transfer fails.
 */
package io.github.talvinor.contour.stubs

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowDacConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private var closed = false

    private fun dac(): StubDac? =
        if (closed) null else StubDac.on(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun getFileDescriptor(): Int = if (dac() != null) 42 else -1

    @Implementation
    protected fun getRawDescriptors(): ByteArray? = dac()?.rawDescriptors()

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        val dac = dac() ?: return false
        return !dac.heldElsewhere
    }

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = dac() != null

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int,
    ): Int {
        val dac = dac() ?: return -1
        val data = buffer?.copyOfRange(offset, offset + length)
        val n = dac.control(requestType, request, value, index, data, length)
        if (n > 0 && data != null && requestType and 0x80 != 0) data.copyInto(buffer, offset, 0, n)
        return n
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val dac = dac() ?: return -1
        if (endpoint.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
            dac.output(buffer.copyOfRange(offset, offset + length))
            return length
        }
        val report = dac.inbox.poll()
        if (report == null) {
            // Nothing will come while the app waits: the stand-in answers as the report arrives.
            SystemClock.sleep(timeout.toLong())
            return -1
        }
        val n = minOf(length, report.size)
        report.copyInto(buffer, offset, 0, n)
        return n
    }

    companion object {
        @Resetter
        @JvmStatic
        fun reset() = StubDac.reset()
    }
}
