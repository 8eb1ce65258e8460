package io.github.talvinor.contour.usb

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, and its clock, until [done] holds, as the app runs meanwhile on its own
 * threads; fails after about 20 s.
 */
fun runMainLooperUntil(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(20_000) {
        if (done()) return
        looper.idleFor(Duration.ofMillis(20))
        Thread.sleep(1)
    }
    error("timed out")
}

/**
 * Runs the main looper until no DAC operation holds the app's process-wide USB lock. A test ends
 * with this: an operation cut off with its test would keep the lock, its release waiting on a
 * main looper that no longer runs, and the next test's DAC would never connect.
 */
fun awaitUsbIdle() {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    while (DacClient.hidLock.isLocked && System.currentTimeMillis() < end) {
        looper.idleFor(Duration.ofMillis(20))
        Thread.sleep(1)
    }
}
