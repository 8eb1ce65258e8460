/*
 * Gives a FiiO device's vendor HID channel as a NativePort and, separately, stores per-device
 * volume trims; which role an instance plays depends on its constructor. The transport constructor
 * puts the HidTransport in context and, for products needing settled input, a FiioMelodyExchange
 * in upstream. The Context constructor puts SharedPreferences in upstream and a live trim map in
 * context. Methods cast these fields to the type that role needs, so each method only works on an
 * instance built for it.
 */
package io.github.talvinor.contour.usb

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.native_.FiioMelodyExchange
import io.github.talvinor.contour.core.native_.NativeHidReports
import io.github.talvinor.contour.core.native_.NativePort
import kotlinx.coroutines.flow.Flow

/**
 * The FiiO native port over a [HidTransport] (through a [FiioMelodyExchange] where the product
 * needs its input settled), and the store of volume trims.
 */
class SharingConfig : NativePort {
    /**
     * Holds the optional FiioMelodyExchange, the SharedPreferences, or the Flow, as set by
     * whichever constructor ran.
     */
    @JvmField
    val upstream: Any?

    @JvmField
    var context: Any? = null

    /**
     * context must be set before set runs so guard and send can reach the transport; upstream is
     * null for products without snowskyExchange.
     */
    constructor(
        target: DeviceTarget,
        handle: DacHandle,
        context: HidTransport,
    ) {
        this.context = context
        upstream = set(target, context)
    }

    override fun guard() {
        (context as HidTransport).checkSession()
    }

    /** Stored volume trim for [target], kept within -30..0; 0 if none applies. */
    @Suppress("UNCHECKED_CAST")
    fun of(target: DeviceTarget): Int {
        // Returns a trim only when the target takes one and has a record id; a stored -45 reads as
        // -30 and a stored 5 as 0.
        if (target.takesVolumeTrim) {
            val recordId = Proven.recordIdOf(target)
            if (recordId != null) {
                val trim = (context as SnapshotStateMap<String, Int>)[recordId]
                if (trim != null) {
                    return trim.coerceIn(-30, 0)
                }
            }
        }
        return 0
    }

    /** Keeps [trimDb] as [target]'s volume trim, for [of] now and in the preferences for later. */
    @Suppress("UNCHECKED_CAST")
    fun put(target: DeviceTarget, trimDb: Int) {
        // Targets without a record id are ignored; the value is stored unclamped, and clamping
        // happens only when read back through of.
        val recordId = Proven.recordIdOf(target) ?: return
        (context as SnapshotStateMap<String, Int>)[recordId] = trimDb
        (upstream as SharedPreferences).edit().putInt(recordId, trimDb).apply()
    }

    /**
     * A command/response on the device's vendor channel: sends
     * `payload`, then reads input reports on the same report id until
     * a response the caller accepts arrives.
     */
    override fun request(
        reportId: Int,
        payloadByteArray: ByteArray,
        textFieldPredicate: (ByteArray) -> Boolean,
    ): ByteArray {
        val exchange = upstream as FiioMelodyExchange?
        if (exchange != null) {
            val nowMs = exchange.nowMs
            val guard = exchange.guard
            lateinit var response: ByteArray
            try {
                // Drains pending reports first so a stale reply from an earlier exchange is not
                // taken as this one's response.
                exchange.drain()
                guard.invoke()
                exchange.send.invoke(reportId, payloadByteArray)
                guard.invoke()
                // The whole wait is capped at 500 ms; each receive waits at most 50 ms, so with
                // 120 ms left it waits 50, and with 30 ms left it waits 30.
                val deadline = nowMs.invoke() + 500L
                var received = 0
                while (true) {
                    // at most 64 reports are read before giving up
                    if (received >= 64) {
                        throw exchange.timeout()
                    }
                    guard.invoke()
                    val remaining = deadline - nowMs.invoke()
                    if (remaining <= 0L) {
                        throw exchange.timeout()
                    }
                    val report = exchange.receive.invoke(minOf(remaining, 50L).toInt())
                    guard.invoke()
                    if (report != null) {
                        // Only reports actually received count toward the 64-report limit,
                        // including ones for other report ids.
                        received++
                    }
                    // The first byte is the report id, masked to 0..255 so ids above 127 compare
                    // correctly.
                    if (report != null && report.isNotEmpty() && (report[0].toInt() and 0xff) == reportId) {
                        // A matching report must be exactly the payload size plus its id byte;
                        // otherwise an IllegalArgumentException escapes through the catch.
                        require(report.size == exchange.inputPayloadSize + 1) {
                            "Malformed " + exchange.name + " input report length"
                        }
                        val body = report.copyOfRange(1, report.size)
                        if (textFieldPredicate.invoke(body)) {
                            response = body
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, whether timeout, guard, send or bad length, marks the exchange for
                // recovery before rethrowing; only a completed exchange clears the mark.
                exchange.needsRecovery = true
                throw e
            }
            exchange.needsRecovery = false
            return response
        }
        // Without an exchange, the transport's own request handles the command.
        return (context as HidTransport).requestNative(reportId, payloadByteArray, textFieldPredicate)
    }

    /** Sends one report on the device's vendor channel without waiting for a response. */
    override fun send(
        reportId: Int,
        payloadByteArray: ByteArray,
    ) {
        (context as HidTransport).sendNative(reportId, payloadByteArray)
    }

    constructor(activity: Context) {
        // Mode 0 is Context.MODE_PRIVATE; only Int entries are copied into the map that of reads.
        val prefs: SharedPreferences = activity.getSharedPreferences("volume_trim", 0)
        upstream = prefs
        val trims = SnapshotStateMap<String, Int>()
        for ((key, value) in prefs.all) {
            if (value is Int) {
                trims[key] = value
            }
        }
        context = trims
    }

    constructor(flow: Flow<*>, context: Any?) {
        upstream = flow
        this.context = context
    }

    companion object {
        private fun set(
            target: DeviceTarget,
            transport: HidTransport,
        ): FiioMelodyExchange? {
            val fiio = target.fiio
            if (fiio == null || !fiio.snowskyExchange) return null
            val reportId = requireNotNull(target.fiio).reportId
            val nativeReports = requireNotNull(transport.nativeReports)
            // Subtracts the leading report-id byte from the raw input report size to get the
            // payload length checked in request.
            val inputPayloadSize = nativeReports.rawSize(reportId, NativeHidReports.Kind.INPUT) - 1
            val config = requireNotNull(target.fiio)
            return FiioMelodyExchange(
                inputPayloadSize,
                { transport.checkSession() },
                { SystemClock.uptimeMillis() },
                { id: Int, payload: ByteArray -> transport.sendNative(id, payload) },
                transport::receiveNative,
                config.shortName ?: config.productName,
            )
        }
    }
}
