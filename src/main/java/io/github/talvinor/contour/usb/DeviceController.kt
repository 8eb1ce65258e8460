package io.github.talvinor.contour.usb

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.ui.UiText
import kotlinx.coroutines.CompletableDeferred

class DeviceController(
    internal val context: Context,
    val appConfig: AppConfig,
) {
    /**
     * The flags are volatile because they are read and written across threads; startedMs uses
     * elapsedRealtime, so wall-clock changes do not skew elapsed time.
     */
    class PendingVerify(val save: PendingSave) {
        @Volatile var afterDone = false
        @Volatile var detached = false
        val startedMs: Long = SystemClock.elapsedRealtime()
        val result: CompletableDeferred<Verdict> = CompletableDeferred()
    }

    class Verdict(
        val reason: UiText?,
        val log: String?,
        val mismatches: List<DataMismatch>?,
        val readBack: DacSnapshot?,
        val notConfirmed: Boolean,
    )

    class QueuedSetting(
        val value: Int,
        val epoch: Long,
        val onDone: () -> Unit,
        val onDropped: () -> Unit,
    )

    data class SlotRecord(val name: String?, val raw: FiioSnapshot)

    // One slot's identity.
    class SlotContent(
        val slot: Int?,
        val fingerprint: String,
        val name: String?,
        val label: String?,
        val holds: (SlotContent?) -> Boolean,
        val sameName: (String?) -> Boolean,
        val unknownUser: Boolean,
    )

    enum class Kind(defaultMs: Long) {
        SWITCH(800), SLOT_READ(1700), CONNECT_READ(1200), RENAME(800);

        /**
         * Stored as Short; the defaults (800 to 1700) fit, but toShort would silently wrap any
         * value above 32767.
         */
        val defaultMs: Short = defaultMs.toShort()
    }

    private val prefs = SessionPrefs(appConfig.iO)

    internal val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    internal val volumeTrims = VolumeTrims(prefs)

    /**
     * Guards from DeviceControllerHandler capture this value, so changing it makes every earlier
     * guard fail.
     */
    var connectionEpoch = 0L
}
