package io.github.talvinor.contour.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.NativeHidReports
import java.io.Closeable
import java.io.IOException

/**
 * The one way to a DAC: its HID interface, claimed for the life of this object. Reports go out on
 * the interrupt OUT endpoint (or as a SET_REPORT when the interface has none) and come in on the
 * interrupt IN endpoint, the report id first.
 */
class HidTransport private constructor(
    private val manager: UsbManager,
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
    private val hid: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint?,
    /** The report sizes of the interface, read from its report descriptor on a native open; null otherwise. */
    @JvmField val nativeReports: NativeHidReports.Shape?,
) : Closeable {
    private var closed = false

    /** Throws unless this transport is open and its device is still attached. */
    fun checkSession() {
        if (closed || manager.deviceList.values.none { it.deviceName == device.deviceName }) {
            throw IOException("DAC session changed: ${device.productName} was removed or its transport closed")
        }
    }

    /** The USB device this transport is open on. */
    val usbDevice: UsbDevice get() = device

    /** Reads and drops every input report already waiting. */
    fun drain() {
        while (receive(5) != null) Unit
    }

    /** Sends one output report, [report] starting with its id. */
    fun send(report: ByteArray) {
        val sent = if (output != null) {
            connection.bulkTransfer(output, report, report.size, 1000)
        } else {
            // SET_REPORT, report type output, to the interface.
            connection.controlTransfer(0x21, 0x09, 0x0200 or (report[0].toInt() and 0xff), hid.id, report, report.size, 1000)
        }
        if (sent != report.size) throw IOException("send failed on ${device.productName}: $sent of ${report.size} bytes")
    }

    /** The next input report, its id first, or null when none came within [timeoutMs]. */
    fun receive(timeoutMs: Int): ByteArray? {
        val buffer = ByteArray(input.maxPacketSize)
        // A timeout of 0 would wait for ever.
        val n = connection.bulkTransfer(input, buffer, buffer.size, timeoutMs.coerceAtLeast(1))
        return if (n > 0) buffer.copyOf(n) else null
    }

    /** Sends [payload] as output report [reportId], zero-padded to the size the descriptor gives it. */
    fun sendNative(reportId: Int, payload: ByteArray) {
        val size = requireNotNull(nativeReports).rawSize(reportId, NativeHidReports.Kind.OUTPUT) - 1
        require(payload.size <= size) { "%d bytes do not fit output report 0x%02x (%d)".format(payload.size, reportId, size) }
        send(byteArrayOf(reportId.toByte()) + payload.copyOf(size))
    }

    /** The next input report, its id first, or null when none came within [timeoutMs]. */
    fun receiveNative(timeoutMs: Int): ByteArray? = receive(timeoutMs)

    /**
     * Sends [payload] as report [reportId] and returns the first reply on that id that [matches]
     * accepts, without its id; reports waiting before the send are dropped first.
     */
    fun requestNative(reportId: Int, payload: ByteArray, matches: (ByteArray) -> Boolean): ByteArray {
        drain()
        sendNative(reportId, payload)
        val deadline = SystemClock.elapsedRealtime() + 500L
        while (true) {
            checkSession()
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0L) break
            val report = receiveNative(minOf(remaining, 50L).toInt()) ?: continue
            if (report.size > 1 && (report[0].toInt() and 0xff) == reportId) {
                val body = report.copyOfRange(1, report.size)
                if (matches(body)) return body
            }
        }
        throw IOException("Native request timed out or returned invalid state")
    }

    override fun close() {
        if (closed) return
        closed = true
        connection.releaseInterface(hid)
        connection.close()
    }

    companion object {
        /** Opens [device] and claims its HID interface. */
        @JvmStatic
        fun open(manager: UsbManager, device: UsbDevice): HidTransport = open(manager, device, false)

        /**
         * Opens a FiiO DAC natively: its HID interface claimed, its report sizes read from the
         * report descriptor, which must declare [fiio]'s input and output report.
         */
        @JvmStatic
        fun open(manager: UsbManager, device: UsbDevice, fiio: FiioConfig): HidTransport =
            open(manager, device, true).also { transport ->
                try {
                    val shape = requireNotNull(transport.nativeReports)
                    shape.rawSize(fiio.reportId, NativeHidReports.Kind.INPUT)
                    shape.rawSize(fiio.reportId, NativeHidReports.Kind.OUTPUT)
                } catch (e: IllegalArgumentException) {
                    transport.close()
                    throw IOException("${device.productName}: ${e.message}")
                }
            }

        private fun open(manager: UsbManager, device: UsbDevice, native: Boolean): HidTransport {
            val name = device.productName
            // The HID interface is the one of class HID with an interrupt IN endpoint.
            val candidates = (0 until device.interfaceCount).map(device::getInterface).filter { intf ->
                intf.interfaceClass == UsbConstants.USB_CLASS_HID && endpoint(intf, UsbConstants.USB_DIR_IN) != null
            }
            if (candidates.isEmpty()) throw IOException("no HID interface on $name")
            if (candidates.size > 1) {
                throw IOException("No unambiguous HID interface on $name: ${candidates.joinToString { "#" + it.id }}")
            }
            val hid = candidates.single()
            val connection = manager.openDevice(device) ?: throw IOException("openDevice failed for $name (permission?)")
            try {
                if (!connection.claimInterface(hid, true)) throw IOException("claimInterface failed for interface ${hid.id} of $name")
                val shape = if (native) {
                    // GET_DESCRIPTOR, HID report descriptor, from the interface.
                    val buffer = ByteArray(4096)
                    val n = connection.controlTransfer(0x81, 0x06, 0x2200, hid.id, buffer, buffer.size, 1000)
                    if (n <= 0) throw IOException("no HID report descriptor on $name")
                    NativeHidReports.parse(buffer.copyOf(n))
                } else {
                    null
                }
                return HidTransport(
                    manager, device, connection, hid,
                    requireNotNull(endpoint(hid, UsbConstants.USB_DIR_IN)), endpoint(hid, UsbConstants.USB_DIR_OUT), shape,
                )
            } catch (e: IOException) {
                connection.close()
                throw e
            }
        }

        private fun endpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
            (0 until intf.endpointCount).map(intf::getEndpoint).firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.direction == direction
            }
    }
}
