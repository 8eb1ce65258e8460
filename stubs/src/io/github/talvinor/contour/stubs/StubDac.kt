/*
 * Stand-in DAC, test build only. A USB DAC can't be had here, so this plays one on Android's USB
 * API under Robolectric: it builds the UsbDevice (USB audio interfaces and a HID interface with
 * interrupt endpoints), puts it on the bus through ShadowUsbManager, and, through
 * ShadowDacConnection, takes the HID output reports the app sends and queues the input reports it
 * answers with. Each family's subclass keeps that family's memory (bands, slots, presets,
 * settings) and answers reads from it.
 */
package io.github.talvinor.contour.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

abstract class StubDac(
    val vendorId: Int,
    val productId: Int,
    val productName: String,
    /** The HID report descriptor the HID interface hands out. */
    private val reportDescriptor: ByteArray,
    /** How many HID interfaces the device shows; 0 and 2 are for the transport's error paths. */
    private val hidInterfaces: Int = 1,
    /** Whether the HID interface has an interrupt OUT endpoint; without one, reports go as SET_REPORT. */
    private val outEndpoint: Boolean = true,
) {
    /** Input reports, id first, waiting for the app to read them. */
    internal val inbox = LinkedBlockingQueue<ByteArray>()

    /** Another driver holds the HID interface, so claiming it fails. */
    var heldElsewhere = false

    /** The device takes every report and answers none. */
    var silent = false

    /** The UAC volume of the feature unit's master channel, in 1/256 dB, and its mute. */
    var volume = -6 * 256
    var muted = false

    val device: UsbDevice = build()

    /** One output report from the app, its id first. */
    protected abstract fun onReport(report: ByteArray)

    /** Called as the device comes onto the bus: what a power-up does to its memory. */
    protected open fun onAttach() {}

    /** Queues [report] (id first) for the app to read, unless the device is silent. */
    protected fun answer(report: ByteArray) {
        if (!silent) inbox.add(report)
    }

    internal fun output(report: ByteArray) = onReport(report)

    /** Answers a control transfer to the device (IN when bit 7 of [requestType] is set); -1 stalls. */
    internal fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val data = when {
            // GET_DESCRIPTOR of the HID report descriptor
            requestType == 0x81 && request == 0x06 && value == 0x2200 && index == HID -> reportDescriptor
            // SET_REPORT: an output report by the control pipe
            requestType == 0x21 && request == 0x09 && index == HID -> {
                output(requireNotNull(buffer).copyOf(length))
                return length
            }
            // UAC 1.0 GET_CUR/MIN/MAX/RES of the feature unit: mute (selector 1) or volume (selector 2)
            requestType == 0xA1 && index == (FEATURE_UNIT shl 8) && request in 0x81..0x84 -> when (value shr 8) {
                1 -> byteArrayOf(if (muted) 1 else 0)
                2 -> le16(when (request) { 0x81 -> volume; 0x82 -> -60 * 256; 0x83 -> 0; else -> 256 })
                else -> return -1
            }
            else -> return -1
        }
        val n = minOf(length, data.size)
        data.copyInto(requireNotNull(buffer), 0, 0, n)
        return n
    }

    /** The device and configuration descriptors, as UsbDeviceConnection.getRawDescriptors gives them. */
    internal fun rawDescriptors(): ByteArray {
        // UAC 1.0: a USB streaming input terminal, a feature unit with master mute and volume, a speaker.
        val ac = bytes(9, 4, AUDIO_CONTROL, 0, 0, 1, 1, 0, 0) +
            bytes(9, 0x24, 1, 0x00, 0x01, 38, 0, 1, AUDIO_STREAMING) +
            bytes(12, 0x24, 2, INPUT_TERMINAL, 0x01, 0x01, 0, 2, 3, 0, 0, 0) +
            bytes(8, 0x24, 6, FEATURE_UNIT, INPUT_TERMINAL, 1, 0x03, 0) +
            bytes(9, 0x24, 3, OUTPUT_TERMINAL, 0x01, 0x03, 0, FEATURE_UNIT, 0) +
            bytes(9, 4, AUDIO_STREAMING, 0, 0, 1, 2, 0, 0)
        val hid = (0 until hidInterfaces).fold(ByteArray(0)) { acc, i ->
            acc + bytes(9, 4, HID + i, 0, if (outEndpoint) 2 else 1, 3, 0, 0, 0) +
                bytes(9, 0x21, 0x11, 0x01, 0, 1, 0x22, reportDescriptor.size and 0xff, reportDescriptor.size shr 8) +
                bytes(7, 5, 0x81 + i, 3, 64, 0, 1) +
                (if (outEndpoint) bytes(7, 5, 0x02 + i, 3, 64, 0, 1) else ByteArray(0))
        }
        val total = 9 + ac.size + hid.size
        return bytes(18, 1, 0x00, 0x02, 0, 0, 0, 64, vendorId and 0xff, vendorId shr 8, productId and 0xff, productId shr 8, 0, 1, 1, 2, 0, 1) +
            bytes(9, 2, total and 0xff, total shr 8, 2 + hidInterfaces, 1, 0, 0x80, 50) + ac + hid
    }

    /** Puts the device on the bus, with or without the app's permission, and tells the system so. */
    fun attach(hasPermission: Boolean = true): StubDac {
        onAttach()
        onBus[device.deviceName] = this
        Shadows.shadowOf(manager()).addOrUpdateUsbDevice(device, hasPermission)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        return this
    }

    /** Takes the device off the bus, as a DAC does when a save restarts it; what it holds stays. */
    fun leaveBus() {
        onBus.remove(device.deviceName)
        inbox.clear()
        Shadows.shadowOf(manager()).removeUsbDevice(device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    /** Set, a restart leaves the bus and comes back at once, before the report that asked for it returns. */
    var restartsAtOnce = false

    /** Leaves the bus after [leaveMs] and comes back [awayMs] later, on the main looper's clock. */
    protected fun restart(leaveMs: Long, awayMs: Long) {
        if (restartsAtOnce) return run { leaveBus(); attach() }
        val main = Handler(Looper.getMainLooper())
        main.postDelayed({ leaveBus() }, leaveMs)
        main.postDelayed({ attach() }, leaveMs + awayMs)
    }

    private fun broadcast(action: String) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    private fun build(): UsbDevice {
        val audio = listOf(AUDIO_CONTROL to 1, AUDIO_STREAMING to 2).map { (id, subclass) ->
            UsbInterface(id, 0, null, UsbConstants.USB_CLASS_AUDIO, subclass, 0).apply { setEndpoints(arrayOf()) }
        }
        val hid = (0 until hidInterfaces).map { i ->
            UsbInterface(HID + i, 0, null, UsbConstants.USB_CLASS_HID, 0, 0).apply {
                setEndpoints(
                    listOfNotNull(
                        UsbEndpoint(0x81 + i, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                        if (outEndpoint) UsbEndpoint(0x02 + i, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) else null,
                    ).toTypedArray(),
                )
            }
        }
        val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces((audio + hid).toTypedArray()) }
        val name = "/dev/bus/usb/001/%03d".format(nextAddress++)
        return UsbDevice.Builder(
            name, vendorId, productId, 0, 0, 0, "Stand-in", productName, "1.00", arrayOf(configuration), "0001",
            true, false, false, false, false,
        ).build(IUsbSerialReader.Default())
    }

    companion object {
        const val AUDIO_CONTROL = 0
        const val AUDIO_STREAMING = 1
        const val HID = 2
        const val INPUT_TERMINAL = 1
        const val FEATURE_UNIT = 2
        const val OUTPUT_TERMINAL = 3

        private var nextAddress = 2
        private val onBus = ConcurrentHashMap<String, StubDac>()

        /** The stand-in on the bus under [deviceName], or null when none is. */
        internal fun on(deviceName: String): StubDac? = onBus[deviceName]

        internal fun reset() = onBus.clear()

        fun manager(): UsbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        fun le16(value: Int) = bytes(value and 0xff, (value shr 8) and 0xff)

        /** The unsigned byte at [at]. */
        fun u(bytes: ByteArray, at: Int) = bytes[at].toInt() and 0xff

        /** A vendor-page report descriptor: report [reportId] with [size] data bytes in and out. */
        fun vendorDescriptor(reportId: Int, size: Int) = bytes(
            0x06, 0x00, 0xff, 0x09, 0x01, 0xa1, 0x01, 0x85, reportId, 0x15, 0x00, 0x26, 0xff, 0x00, 0x75, 0x08,
            0x95, size, 0x09, 0x01, 0x81, 0x02, 0x09, 0x01, 0x91, 0x02, 0xc0,
        )
    }
}
