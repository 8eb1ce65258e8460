package io.github.talvinor.contour.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.SendOutcome
import io.github.talvinor.contour.usb.UsbLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends profiles to the DAC through [device], one at a time, and runs the A/B compare: the
 * profile's EQ held on the DAC for a moment against what it had. Anything that changes what the
 * DAC plays first leaves A/B through [leaveAb].
 */
class Sender(
    val device: DeviceController,
    val abScope: CoroutineScope,
) {
    /** Whether the app is on screen; A/B starts only then. */
    var foreground by mutableStateOf(false)
    /** The profile being sent, if any. */
    var sendingId by mutableStateOf<String?>(null)
    /** The profile whose last send failed. */
    var failedId by mutableStateOf<String?>(null)
    var abProfileId by mutableStateOf<String?>(null)
    var abBusy by mutableStateOf(false)
    var abJob: Job? = null

    val busy: Boolean get() = sendingId != null

    /** Taps of the A/B button while A/B runs, each one a switch. */
    private var abSwitches = Channel<Unit>(Channel.CONFLATED)

    /** A/B holds an EQ in the DAC's RAM only, which only the verified RAM writes of MICRO allow. */
    fun canAb(profile: Profile): Boolean =
        device.link == Link.CONNECTED && device.protocol.walkplay == DeviceProtocol.MICRO && profile.bands.isNotEmpty()

    /** Ends A/B, if it runs, and then runs [block]; outside A/B [block] runs at once. */
    fun leaveAb(block: () -> Unit) {
        val job = abJob
        if (job == null) {
            block()
            return
        }
        // The A/B job puts the DAC back as it leaves, so block waits for it.
        job.cancel()
        abScope.launch {
            job.join()
            block()
        }
    }

    /**
     * The A/B run, abJob's body: [profile] plays from the DAC's RAM, and each [switchAb] goes over
     * to the flat reference or back. Leaving A/B (the job cancelled) puts back what the DAC held; a
     * failure ends A/B and marks the profile.
     */
    suspend fun runAb(profile: Profile) {
        val job = abJob
        abSwitches = Channel(Channel.CONFLATED)
        try {
            device.abPlay(profile, bypass = false)
            abBusy = false
            for (tap in abSwitches) {
                abBusy = true
                device.abPlay(profile, bypass = !device.abBypassed)
                abBusy = false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UsbLog.line("A/B: ${e.message}")
            failedId = profile.id
        } finally {
            withContext(NonCancellable) {
                try {
                    device.abRestore()
                } catch (e: Exception) {
                    UsbLog.line("A/B: not put back: ${e.message}")
                }
            }
            abBusy = false
            abProfileId = null
            if (abJob == job) abJob = null
        }
    }

    /** A tap of the A/B button while A/B runs: the DAC goes over to the other side. */
    fun switchAb() {
        if (abJob != null && !abBusy) abSwitches.trySend(Unit)
    }

    /**
     * Writes [profile] to the DAC. A verified write becomes the profile's sent EQ, unless another
     * one was recorded meanwhile; a failed one marks the profile and tells why.
     */
    fun send(model: AppModel, profile: Profile) {
        if (busy) return
        leaveAb {
            val revision = model.sentRevision[profile.id]
            val state = EqState(profile)
            sendingId = profile.id
            failedId = null
            abScope.launch {
                val outcome = try {
                    device.send(profile)
                } catch (e: Exception) {
                    SendOutcome(false, UiText.Plain(e.message ?: e.toString()))
                }
                sendingId = null
                if (outcome.verified) {
                    model.lastSentId = profile.id
                    AppModelLambda2(model, profile.id, revision, state).invoke()
                } else {
                    failedId = profile.id
                    outcome.reason?.let { model.notice = Notice(it) }
                }
            }
        }
    }
}
