package io.github.talvinor.contour.core.native_

import android.os.SystemClock
import io.github.talvinor.contour.usb.WalkPlayPort
import java.io.IOException

/**
 * The port a session speaks through, held to the USB session that opened it: [guarded] checks the
 * session before and after its block, so work that ran while the DAC was replaced is not taken for
 * done. [send] goes out as the port's own report.
 */
class GuardedPort(@JvmField val delegate: NativePort, private val reportId: Int) {
    constructor(port: WalkPlayPort) : this(port, port.reportId)

    fun <T> guarded(block: () -> T): T {
        delegate.guard()
        val result = block()
        delegate.guard()
        return result
    }

    fun request(reportId: Int, payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray =
        delegate.request(reportId, payload, accept)

    fun send(payload: ByteArray) = delegate.send(reportId, payload)

    fun pause(ms: Long) = SystemClock.sleep(ms)

    companion object {
        /** Whether [e] is a request that got no matching reply in time (every port words it so). */
        @JvmStatic
        fun isReplyTimeout(e: IOException): Boolean = e.message?.startsWith("Native request timed out") == true
    }
}
