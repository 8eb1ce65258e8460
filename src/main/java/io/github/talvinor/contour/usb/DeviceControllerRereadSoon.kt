package io.github.talvinor.contour.usb

import kotlinx.coroutines.delay

/**
 * Re-reads the DAC's settings after a (re)connect: up to four attempts,
 * stopping as soon as a snapshot is present.
 */
internal suspend fun DeviceController.rereadSoonBody() {
    for (attempt in 0 until 4) {
        // The first attempt waits less.
        delay(if (attempt == 0) 800L else 2_500L)
        // Gives up when the DAC is gone, permission is missing or A/B bypass is active.
        val handle = findDac() ?: return
        if (!manager.hasPermission(handle.usb) || abBypassed) return
        // Wait for a running read or scan to finish, at most 15 s.
        var waited = 0L
        // After 15 s the read proceeds even if the other work is still busy.
        while ((busy || scanning) && waited < 15_000L) {
            delay(200)
            waited += 200
        }
        // Settings already present: only flag an interrupted send for a re-read.
        if (snapshot != null) {
            if (interruptedSend != null) interruptedReadAgain = true
            return
        }
        UsbLog.line("read again (attempt ${attempt + 1} of 4)")
        refresh(queryDac = true)
        // Without waits, the worst case is 0.8 + 2.5 + 3 × (2.5 + 2.5) = 18.3 s.
        delay(2_500)
        if (snapshot != null) {
            if (interruptedSend != null) interruptedReadAgain = true
            return
        }
    }
}
