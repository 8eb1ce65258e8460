package io.github.talvinor.contour.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.model.AppModelLambda2
import io.github.talvinor.contour.core.native_.DacInfo
import io.github.talvinor.contour.core.native_.DacSettings
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioDevice
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.FiioResetTicket
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingReading
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.VolumeTrim
import io.github.talvinor.contour.core.native_.WalkPlayReset
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.ui.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.snapshotFlow
import java.io.File
import java.io.IOException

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
        val holds: (Profile) -> Boolean,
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

    internal val volumeTrims = SharingConfig(prefs.context)

    /**
     * Guards from DeviceControllerHandler capture this value, so changing it makes every earlier
     * guard fail.
     */
    @Volatile var connectionEpoch = 0L

    /** Every USB session the app runs on a DAC goes through this client. */
    val client: DacClient = DacClient(
        manager,
        { handle ->
            // The session check is taken now; the hold runs it on the USB thread and keeps the
            // DAC's audio output playing for the session.
            @Suppress("UNCHECKED_CAST")
            val check = DeviceControllerHandler(this, 0)(handle) as () -> Unit
            val hold: () -> AutoCloseable = { check(); client.audioKeepAlive(handle) ?: AutoCloseable { } }
            hold
        },
        { handle -> DeviceControllerHandler(this, 1)(handle.usb) as UsbAudioKeepAlive? },
        { target -> DeviceControllerHandler(this, 2)(target) as Int },
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The slot links: "id\nfingerprint" of the profile last seen in a slot, under [linkKey]. */
    val recordPrefs: SharedPreferences = prefs.links

    var link by mutableStateOf(Link.NO_DAC)
        private set

    /** The DAC connected now, or the last one seen. */
    var protocol by mutableStateOf(DeviceTarget.MICRO)
        private set

    /** What the DAC held at the last read; null until it is read and after it leaves. */
    var snapshot by mutableStateOf<DacSnapshot?>(null)

    /** Why the last read failed, until one succeeds. */
    var error by mutableStateOf<UiText?>(null)
        private set

    var busy by mutableStateOf(false)
    var connecting by mutableStateOf(false)
        private set
    var renaming by mutableStateOf(false)
    var scanning by mutableStateOf(false)

    /** Transfers running now; [transferring] is cleared by the UI a moment after the last ends. */
    var transfers by mutableIntStateOf(0)
        private set
    var transferring by mutableStateOf(false)

    var abBypassed by mutableStateOf(false)
    /** What the DAC held before A/B, to put back when A/B ends. */
    var abReference: DacSnapshot? = null

    var dacAttaches by mutableIntStateOf(0)
    var dacDetaches by mutableIntStateOf(0)

    /** A write whose SAVE took the DAC off the bus, verified when the DAC is read again. */
    @Volatile var pending: PendingVerify? = null
    /** A send that a detach cut short, and whether the DAC should be read again for it. */
    var interruptedSend: Profile? = null
    var interruptedReadAgain = false
    /** The Moondrop EQ index a write switched away from, until the DAC is switched back. */
    var returnIndex: Int? = null

    /** The last send refusal logged, so one refusal repeating is logged once. */
    var loggedBlock: String? = null

    var onConnectRead: ((DacSnapshot) -> Unit)? = null
    var onScanRead: ((DacSnapshot) -> Unit)? = null

    /** The slot the DAC is on. */
    var dacSlot by mutableStateOf<Int?>(null)
    @Volatile var scanStop = false
    val scanned: MutableSet<Int> = mutableSetOf()
    @Volatile var scanId = 0
    private val slots = mutableStateMapOf<Int, SlotRecord>()

    /** The DAC's settings as last read, for the DAC page. */
    var settings by mutableStateOf<List<SettingReading>>(emptyList())
        private set
    /** What a FiiO says of itself, read with its settings: its firmware ("fw") and sample rate ("rate"), as shown. */
    var info by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    private var infoRead: Map<String, String> = emptyMap()
    private val queued = LinkedHashMap<String, QueuedSetting>()
    private val settingsQueued = Channel<Unit>(Channel.CONFLATED)

    /** The last service-screen write. */
    var lastWrite by mutableStateOf<WriteResult?>(null)
        private set

    var resetUi by mutableStateOf<ResetUi>(ResetUi.Idle)
    var resetRunning by mutableStateOf(false)
        private set
    /** Whether the DAC was unplugged and plugged back in since the reset was sent. */
    var resetReplugged = false
        private set
    /** The copy taken before the last reset, for the restore. */
    var resetBackup: Any? = null
        private set
    /** Where the last reset stands, per family; the restore moves it on from COMPARED. */
    var fiioResetFlow = FiioResetFlow()
        private set
    var walkPlayResetFlow = WalkPlayResetFlow()
        private set

    /** Whether the connected DAC has a factory reset: null for none, false when it is not verified yet. */
    val resetEnabled: Boolean?
        get() {
            val target = protocol
            target.fiio?.let { return if (FiioReset.inApp(it)) FiioReset.enabledInApp(it) else null }
            return target.walkplayProfile?.takeIf { WalkPlayReset.offered(it) }?.let { WalkPlayReset.enabled(it) }
        }

    /** Whether the DAC has user slots to pick from. */
    val slotPicker: Boolean get() = protocol.fiio?.userSlots?.isNotEmpty() == true

    /** The DAC page shows a DAC that is only read, never written. */
    val dacIsPreview: Boolean get() = protocol.readOnly

    fun linkKey(slot: Int): String = "${Proven.recordIdOf(protocol) ?: protocol.caps.name}/$slot"

    /** Records that [slot] holds profile [id] while it reads as [fingerprint]. */
    fun setLink(slot: Int, id: String, fingerprint: String) {
        recordPrefs.edit().putString(linkKey(slot), "$id\n$fingerprint").apply()
    }

    /** The connected DAC the app knows, or null. */
    fun findDac(): DacHandle? = manager.deviceList.values.firstNotNullOfOrNull { usb ->
        recognise(usb)?.let { DacHandle(usb, it, usb.deviceName) }
    }

    /**
     * Follows attach, detach and the permission answer for as long as the caller runs: the
     * receiver is registered until the caller is cancelled.
     */
    suspend fun follow() {
        val receiver = DeviceControllerReceiver(this)
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            refresh(queryDac = true)
            awaitCancellation()
        } finally {
            context.unregisterReceiver(receiver)
        }
    }

    /** Asks the user to let the app use the DAC; the answer comes to the receiver. */
    fun requestPermission() {
        val handle = findDac() ?: return
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val answer = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        UsbLog.line("permission requested for ${handle.target.caps.name}")
        manager.requestPermission(handle.usb, answer)
    }

    /** Looks for the DAC again and, when [queryDac] is set and the app may use it, reads it. */
    fun refresh(queryDac: Boolean) {
        val handle = findDac()
        link = when {
            handle == null -> Link.NO_DAC
            manager.hasPermission(handle.usb) -> Link.CONNECTED
            else -> Link.NEEDS_PERMISSION
        }
        if (handle == null) {
            scanStop = true
            return
        }
        protocol = handle.target
        if (link == Link.CONNECTED && queryDac) scope.launch { connectRead(handle) }
    }

    /** Reads the DAC again a little later, until a read lands. */
    fun rereadSoon() {
        scope.launch { rereadSoonBody() }
    }

    private suspend fun connectRead(handle: DacHandle) {
        if (connecting) return
        val epoch = connectionEpoch
        val started = SystemClock.elapsedRealtime()
        connecting = true
        beginTransfer(Kind.CONNECT_READ)
        try {
            val waiting = pending
            // A DAC back from a SAVE that needs a step first (the gen-1 cable selects its Custom
            // EQ again) takes it before the read.
            if (waiting != null && waiting.detached && !waiting.afterDone) {
                waiting.save.afterReturn?.let { after -> client.withDevice(handle, true) { after.invoke() } }
                waiting.afterDone = true
            }
            val read = client.withDevice(handle, true, DacClientDispatch(client, handle, 0)) as DacSnapshot
            if (epoch != connectionEpoch) return
            snapshot = read
            error = null
            dacSlot = read.nativeState?.raw?.activeSlot ?: read.slot
            publishFamilySettings()
            settle(read)
            onConnectRead?.invoke(read)
            startScan(handle, read)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UsbLog.line("read failed: ${e.message}")
            if (epoch == connectionEpoch) error = FailureText.of(e)
        } finally {
            connecting = false
            endTransfer(Kind.CONNECT_READ, SystemClock.elapsedRealtime() - started)
        }
    }

    /** Gives a write waiting for its DAC to come back its verdict from [read]. */
    private fun settle(read: DacSnapshot) {
        val waiting = pending?.takeIf { it.detached } ?: return
        pending = null
        val verdict = waiting.save.verify.invoke(read)
        // The gen-1 check answers yes or no, the FiiO one lists what differs, a KT Micro write
        // hands over its plan, what the dongle should hold; anything else confirms nothing.
        val mismatches: List<DataMismatch>? = when (verdict) {
            is List<*> -> verdict.map { it.toString() }
            is KtMicroCodec.Plan -> ktMismatches(verdict, read)
            true -> emptyList()
            false -> listOf("the DAC reads back another EQ")
            else -> null
        }
        val log = mismatches?.joinToString("; ")?.takeIf { it.isNotEmpty() }
        UsbLog.line("write: " + when {
            mismatches == null -> "not confirmed after the DAC came back"
            mismatches.isEmpty() -> "VERIFIED after the DAC came back"
            else -> "MISMATCH after the DAC came back: $log"
        })
        waiting.result.complete(
            Verdict(if (mismatches.isNullOrEmpty()) null else FailureText.MISMATCH, log, mismatches, read, mismatches == null),
        )
    }

    /**
     * What [read] holds otherwise than a KT Micro write's [plan] says the dongle should hold after
     * it: each register the plan lists and, where it wrote one, the Global Gain.
     */
    private fun ktMismatches(plan: KtMicroCodec.Plan, read: DacSnapshot): List<DataMismatch> {
        val state = read.familyState as? FamilyState.Allegro ?: return listOf("the DAC read back is not a KT Micro")
        val held = state.snapshot.registers.associateBy { it.register }
        val registers = plan.registers.filter { held[it.register] != it }.map {
            "register 0x%02X reads %s, wrote %s".format(it.register, held[it.register]?.value?.let(KtMicroCodec::hexBytes), KtMicroCodec.hexBytes(it.value))
        }
        val gain = plan.globalGain?.takeIf { it != state.globalGain }?.let {
            "Global Gain reads ${state.globalGain?.value?.let(KtMicroCodec::hexBytes)}, wrote ${KtMicroCodec.hexBytes(it.value)}"
        }
        return registers + listOfNotNull(gain)
    }

    /**
     * Writes [profile] to the DAC and tells whether it reads back as sent. A DAC that leaves the
     * bus on its SAVE is verified when it comes back.
     */
    suspend fun send(profile: Profile): SendOutcome {
        val handle = findDac()
        if (handle == null || !manager.hasPermission(handle.usb)) {
            refresh(queryDac = false)
            val why = if (handle == null) "no DAC connected" else "USB permission not granted"
            UsbLog.line("send: $why")
            return SendOutcome(false, FailureText.of(IOException(why)), why)
        }
        val epoch = connectionEpoch
        busy = true
        try {
            val slot = dacSlot?.takeIf { it in (handle.target.fiio?.userSlots ?: emptySet()) }
            val result = client.writeProfile(handle, profile, nativeSlot = slot, progress = null, trimOverride = null)
            result.previousIndex?.let { returnIndex = it }
            val save = result.pending
            if (save == null) {
                result.readBack?.takeIf { epoch == connectionEpoch }?.let {
                    snapshot = it
                    recordSlot(it)
                }
                return if (result.verified) SendOutcome(true)
                else SendOutcome(false, FailureText.MISMATCH, result.mismatches.joinToString("; "))
            }
            val waiting = PendingVerify(save)
            // A DAC that left since the write began left before this wait existed: it counts as
            // detached. A read under way lands first; one read back since settles the write, else
            // the DAC is read again (after the step a gen-1 cable takes first) once it is back.
            waiting.detached = epoch != connectionEpoch
            while (waiting.detached && connecting) delay(20)
            pending = waiting
            if (waiting.detached) {
                val back = snapshot
                if (back != null && save.afterReturn == null) settle(back) else refresh(queryDac = true)
            }
            val verdict = withTimeoutOrNull(PENDING_MS) { waiting.result.await() }
            if (verdict == null) {
                if (pending === waiting) pending = null
                return SendOutcome(false, FailureText.of(IOException("not confirmed: the DAC did not come back")), null, true)
            }
            return SendOutcome(verdict.reason == null && !verdict.notConfirmed, verdict.reason, verdict.log, verdict.notConfirmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UsbLog.line("send failed: ${e.message}")
            // A DAC that left mid-write fails whatever way the wire broke; what the user needs to
            // hear is that it is gone.
            val gone = epoch != connectionEpoch || findDac() == null
            if (gone) interruptedSend = profile
            return SendOutcome(false, if (gone) FailureText.GONE else FailureText.of(e), e.message)
        } finally {
            busy = false
        }
    }

    /** Whether user slot [slot], as the scan read it, holds [profile]. */
    fun holds(slot: Int, profile: Profile): Boolean {
        val codec = snapshot?.nativeState?.codec ?: return false
        val record = slots[slot] ?: return false
        return DacClientFunction(this, codec, record, 1).invoke(profile) == true
    }

    /** Whether the FiiO registers [raw] hold [profile]. */
    fun rawHolds(codec: FiioDevice, raw: FiioSnapshot, profile: Profile): Boolean = try {
        val effective = profile.copy(
            bands = codec.padToDeviceCount(profile.bands),
            preampDb = profile.effectivePreampDb(codec.config.shelfForm),
        )
        codec.matches(codec.planOnExplicitSend(raw.activeSlot, effective).expected, raw)
    } catch (e: Exception) {
        false
    }

    /** The slot [snapshot] was read from, and how to tell what it holds. */
    fun contentOf(snapshot: DacSnapshot): SlotContent? {
        val native = snapshot.nativeState
        val config = snapshot.target.fiio
        if (native != null && config != null) {
            val active = native.raw.activeSlot
            val slot = active.takeIf { it in config.userSlots }
            val name = slot?.let { native.names[it] }
            return SlotContent(
                slot, fingerprint(snapshot), name, slot?.let { config.slotLabels[it] },
                { rawHolds(native.codec, native.raw, it) }, { it == name },
                slot == null && config.snowskyExchange && active in 7..9,
            )
        }
        return SlotContent(null, fingerprint(snapshot), null, null, { snapshot.matches(it) }, { it == null }, false)
    }

    private fun fingerprint(snapshot: DacSnapshot): String =
        snapshot.nativeState?.raw?.let { "${it.count} ${it.preampTenths} ${it.bands}" }
            ?: snapshot.familyState?.describe()
            ?: "${snapshot.preampDb} ${snapshot.bands}"

    internal fun beginTransfer(kind: Kind) {
        transfers++
        transferring = true
    }

    internal fun endTransfer(kind: Kind, ms: Long) {
        transfers--
        UsbLog.line("${kind.name.lowercase()}: $ms ms")
    }

    /* ------------------------------------- slots ------------------------------------- */

    private fun startScan(handle: DacHandle, read: DacSnapshot) {
        val config = handle.target.fiio ?: return
        val raw = read.nativeState?.raw ?: return
        if (config.userSlots.isEmpty() || scanning) return
        // The scan comes back to the slot the DAC plays, a stock preset or a USER slot.
        val start = raw.activeSlot
        scanStop = false
        scanned.clear()
        slots.clear()
        // A USER slot the DAC is on was just read; finishScan records it.
        if (start in config.userSlots) scanned += start
        scanning = true
        val id = ++scanId
        scope.launch { StartScanAction(this@DeviceController, connectionEpoch, config, handle, raw, start, id)() }
    }

    /** Keeps what a scan read in [snapshot]'s slot. */
    internal fun recordSlot(snapshot: DacSnapshot) {
        val native = snapshot.nativeState ?: return
        val slot = native.raw.activeSlot
        slots[slot] = SlotRecord(native.names[slot], native.raw)
    }

    /** Ends a scan that read every slot: the start slot keeps the connect read, and the DAC goes back to it. */
    internal suspend fun finishScan(handle: DacHandle, config: FiioConfig, connectRaw: FiioSnapshot, start: Int?, current: Int?) {
        if (start != null) {
            if (start in config.userSlots) slots[start] = SlotRecord(snapshot?.nativeState?.names?.get(start), connectRaw)
            if (current != null && current != start) restoreHome(handle, start)
        }
        UsbLog.line("scan: done, ${slots.size} of ${config.userSlots.size} slots")
    }

    /** Switches the DAC back to [start], the slot it was on before the scan. */
    internal suspend fun restoreHome(handle: DacHandle, start: Int) {
        val back = client.withDevice(handle, true, SwitchAction(client, handle, start, 1)) as Int
        dacSlot = back
        if (back != start) UsbLog.line("scan: the DAC reports slot $back, not $start")
    }

    /** Switches the DAC to [slot] and reads what it holds there. */
    suspend fun switchSlot(slot: Int): DacSnapshot? {
        val handle = findDac() ?: return null
        val epoch = connectionEpoch
        val started = SystemClock.elapsedRealtime()
        beginTransfer(Kind.SWITCH)
        try {
            val read = client.withDevice(handle, true) { client.readSlot(handle, slot) }
            if (epoch != connectionEpoch) return null
            snapshot = read
            dacSlot = read.nativeState?.raw?.activeSlot ?: read.slot
            recordSlot(read)
            return read
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UsbLog.line("switch failed: ${e.message}")
            error = FailureText.of(e)
            return null
        } finally {
            endTransfer(Kind.SWITCH, SystemClock.elapsedRealtime() - started)
        }
    }

    /** Renames user slot [slot] on the DAC. */
    suspend fun renameSlot(slot: Int, name: String) {
        renameSlotBody(findDac() ?: throw IOException("no DAC connected"), slot, name)
    }

    /**
     * A/B on the DAC, in RAM only: with [bypass] the flat reference, else [profile]'s bands. The
     * first switch keeps what the DAC held in [abReference], for [abRestore] to put back.
     */
    suspend fun abPlay(profile: Profile, bypass: Boolean) {
        val handle = findDac() ?: throw IOException("no DAC connected")
        val held = snapshot ?: throw IOException("the DAC has not been read")
        val walkplay = handle.target.walkplay ?: throw IOException("A/B needs a WalkPlay DAC")
        val bands: List<WalkPlay.BandWrite?> = if (bypass) {
            List(walkplay.caps.bands) { null }
        } else {
            when (val plan = walkplay.plan(client.trimFor(handle.target), profile)) {
                is DevicePlan.Ready -> plan.bands
                is DevicePlan.Rejected -> throw IOException(plan.issues.joinToString("; "))
                else -> throw IOException("no plan for ${profile.name}")
            }
        }
        if (abReference == null) abReference = held
        UsbLog.line("A/B: ${if (bypass) "the flat reference" else profile.name} into the RAM of slot ${held.slot}")
        client.writeTemporary(handle, held.slot, bands)
        abBypassed = bypass
    }

    /** Ends A/B on the DAC: the bands it held before A/B go back into its RAM. */
    suspend fun abRestore() {
        val reference = abReference ?: return
        abReference = null
        abBypassed = false
        val handle = findDac() ?: return
        val rate = handle.target.caps.coefficientRateHz
        val bands = reference.bands.map { band ->
            val r = band.registers
            WalkPlay.BandWrite(r.index, r.freq, r.gain256 / 256.0, r.q256 / 256.0, r.typeCode, rate)
        }
        UsbLog.line("A/B: ended, the DAC's own bands back into the RAM of slot ${reference.slot}")
        client.writeTemporary(handle, reference.slot, bands)
    }

    /** Switches a Moondrop DAC back to the EQ index a write left. */
    suspend fun returnToPreviousIndex() {
        val index = returnIndex ?: return
        returnToPreviousIndexBody(findDac() ?: return, index)
    }

    /* ------------------------------------ settings ----------------------------------- */

    /** Shows the settings the family read carries. */
    internal fun publishFamilySettings() {
        snapshot?.familyState?.let { settings = it.readings() }
    }

    /** Reads the DAC's settings for the DAC page. */
    suspend fun readSettings() {
        val handle = findDac() ?: return
        val epoch = connectionEpoch
        try {
            val read = client.withDevice(handle, true) { transport -> readings(handle, transport) }
            if (epoch == connectionEpoch) {
                settings = read
                info = infoRead
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UsbLog.line("settings read failed: ${e.message}")
            error = FailureText.of(e)
        }
    }

    private fun readings(handle: DacHandle, transport: HidTransport): List<SettingReading> {
        val target = handle.target
        target.walkplayProfile?.takeIf { target.echo == null }?.let { profile ->
            val session = WalkPlaySession(profile, WalkPlayPort(transport, handle))
            // MAX VOLUME reads as the trim the DAC's writes take.
            val trim = listOf(SettingReading(VolumeTrim.ROW.id, client.trimFor(target))).filter { target.takesVolumeTrim }
            return target.settings.map { SettingReading(it.id, session.readValue(it)) } + trim
        }
        if (target.fiio != null) {
            val session = DacClient.nativeSession(target, handle, transport)
            val codec = session.codec()
            @Suppress("UNCHECKED_CAST")
            infoRead = DacSettings.infoFor(listOf("fw", "rate")).mapNotNull { info ->
                AppModelLambda2(session, codec, info, UsbLog::line, 5).invoke()?.let { info.id to (info as DacInfo<Any?>).format(it) }
            }.toMap()
            return target.settings.map { SettingReading(it.id, session.readValue(codec, it, UsbLog::line)) }
        }
        val read = DacClientDispatch(client, handle, 0).invoke(transport) as DacSnapshot
        return read.familyState?.readings().orEmpty()
    }

    /** Writes [value] to setting [id] now; null when the DAC is gone or busy. */
    suspend fun writeSetting(id: String, value: Int): SettingWriteOutcome? {
        val handle = findDac()?.takeIf { !busy } ?: return null
        val target = handle.target
        // The Dusk's preset row is its preset switch, and a KT Micro's Global Gain its own register
        // write; the settings sessions below write neither.
        if (target.gen1 != null && id == "preset") {
            val written = client.withDevice(handle, true, SwitchAction(client, handle, value, 0)) as WriteResult?
            return when {
                written == null -> null
                written.verified -> SettingWriteOutcome.Verified.INSTANCE
                else -> SettingWriteOutcome.NoReply.INSTANCE
            }
        }
        if (target.ktMicro != null && id == "global-gain") {
            val written = writeGlobalGain(value) ?: return null
            return if (written.verified) SettingWriteOutcome.Verified.INSTANCE else SettingWriteOutcome.NoReply.INSTANCE
        }
        // The Dawn's PRE GAIN is its gain register's write, in tenths of a dB on the row.
        if (target.moondrop != null && id == "pre-gain") {
            val setting = target.settings.first { it.id == id }
            val written = writeGain(MoondropCodec.GainRegister.PRE, value.toDouble() / setting.scale) ?: return null
            return if (written.verified) SettingWriteOutcome.Verified.INSTANCE else SettingWriteOutcome.NoReply.INSTANCE
        }
        // MAX VOLUME is the volume trim, which the DAC carries in its preamp: the EQ it holds is
        // written again at the new trim.
        if (target.takesVolumeTrim && id == VolumeTrim.ROW.id) return writeVolumeTrim(handle, value)
        val reconnects = target.fiio != null && target.settings.firstOrNull { it.id == id }?.reconnectsAfterWrite == true
        val kind: Byte = when {
            target.walkplayProfile != null && target.fiio == null -> 0
            reconnects -> 2
            else -> 3
        }
        return client.withDevice(handle, true, DacOperation(client, handle, id, value, kind)) as? SettingWriteOutcome
    }

    /** Queues [value] for setting [id]; a newer value for the same setting replaces one not yet written. */
    fun queueSetting(id: String, value: Int, onDone: () -> Unit, onDropped: () -> Unit) {
        queued.put(id, QueuedSetting(value, connectionEpoch, onDone, onDropped))?.onDropped?.invoke()
        settingsQueued.trySend(Unit)
    }

    /** Writes the queued settings as they come, for as long as the caller runs. */
    suspend fun drainSettings() {
        for (ignored in settingsQueued) {
            while (queued.isNotEmpty()) {
                val id = queued.keys.first()
                val setting = queued.remove(id) ?: continue
                // A setting queued for a DAC that has left since is not written to the next one.
                if (setting.epoch != connectionEpoch) {
                    setting.onDropped()
                    continue
                }
                snapshotFlow { busy || scanning }.first { !it }
                val outcome = try {
                    writeSetting(id, setting.value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    UsbLog.line("settings write failed: ${e.message}")
                    null
                }
                if (outcome == null) setting.onDropped() else setting.onDone()
            }
        }
    }

    /** Writes [value] as the DAC's volume trim, with [profile]. */
    suspend fun writeTrim(profile: Profile, value: Int): WriteResult? {
        val handle = findDac() ?: return null
        return runTrimWriteOutBody(handle, profile, dacSlot, value)
    }

    /**
     * Writes [value] as the volume trim of the DAC [handle] names: the EQ it was read holding, its
     * preamp less the trim it was read at, goes back at [value], and once it reads back as written
     * the trim is kept for the writes that follow.
     */
    private suspend fun writeVolumeTrim(handle: DacHandle, value: Int): SettingWriteOutcome? {
        val held = snapshot ?: return null
        val eq = (held.importExact() as? DacImport.Ready)?.eq
            ?: throw IOException("the EQ the DAC holds cannot be written again exactly")
        val profile = Profile(VolumeTrim.ROW.id, VolumeTrim.ROW.label, bands = eq.bands, preampDb = eq.preampDb?.minus(held.trimDb))
        val written = writeTrim(profile, value) ?: return null
        if (!written.verified) return SettingWriteOutcome.Mismatch(held.trimDb)
        volumeTrims.put(handle.target, value)
        written.readBack?.let { snapshot = it }
        return SettingWriteOutcome.Verified.INSTANCE
    }

    /** Writes a Moondrop gain register. */
    suspend fun writeGain(register: MoondropCodec.GainRegister, db: Double): WriteResult? {
        val handle = findDac() ?: return null
        return client.withDevice(handle, true) { client.writeGain(handle, register, db) }
    }

    /** Writes a KT Micro Global Gain step; the DAC leaves the bus and is verified when it is back. */
    suspend fun writeGlobalGain(step: Int): WriteResult? {
        val handle = findDac() ?: return null
        return client.withDevice(handle, true) { client.writeKtMicroGain(handle, step) }
    }

    /* --------------------------------- service screen -------------------------------- */

    /** Shows a service-screen write; a probe has nothing to show but its log. */
    internal fun showWrite(result: Any?) {
        (result as? WriteResult)?.let { lastWrite = it }
        UsbLog.line("service write: $result")
    }

    /** Probes the DAC, each line to the log and to [file] when given. */
    suspend fun probe(label: String, file: File?) {
        val handle = findDac() ?: return
        val sink = DeviceControllerLogSink(this, file, 1)
        client.probe(handle, label) { sink(it) }
    }

    /** The service screen's setting write test on [key]; [confirm] takes each line it logs. */
    suspend fun writeTest(key: String, value: Int?, confirm: Confirm): Any? {
        val handle = findDac() ?: return null
        return client.withDevice(handle, true, DacClientAction(client, handle, key, value, confirm))
    }

    /** Takes the lines a setting write test logs, for the service screen to show what it did. */
    class Confirm(val lines: MutableList<String> = mutableListOf()) : (String) -> Unit {
        override fun invoke(line: String) {
            UsbLog.line(line)
            lines += line
        }
    }

    /* --------------------------------- factory reset --------------------------------- */

    /**
     * Runs a confirmed factory reset: copies what the DAC holds to a file, sends the reset, waits
     * for the DAC to come back and reads it. The restore runs from the result.
     */
    fun factoryReset() {
        val handle = findDac() ?: return
        if (resetRunning || !takeDacForReset()) return
        scope.launch {
            resetRunning = true
            busy = true
            var sent = false
            var file: File? = null
            try {
                val target = handle.target
                val fiio = target.fiio != null
                fiioResetFlow = FiioResetFlow()
                walkPlayResetFlow = WalkPlayResetFlow()
                resetUi = ResetUi.Running(ResetUi.Step.COPY)
                val deadline = SystemClock.elapsedRealtime() + RESET_READ_MS
                val backup: Any = client.withDevice(handle, true) {
                    if (fiio) client.readFiioReset(handle, deadline) else client.readWalkPlayReset(handle, deadline)
                }
                resetBackup = backup
                step(fiio, FiioResetFlow.Step.BACKED_UP, WalkPlayResetFlow.Step.BACKED_UP)
                file = File(context.filesDir, "reset-${Proven.recordIdOf(target) ?: "dac"}-${System.currentTimeMillis()}.txt")
                file.writeText(if (backup is FiioResetBackup) backup.toText() else (backup as WalkPlayResetBackup).toText())
                // The user confirmed the reset before it started; it is sent only with a copy taken.
                step(fiio, FiioResetFlow.Step.CONFIRMED, WalkPlayResetFlow.Step.CONFIRMED)
                resetUi = ResetUi.Running(ResetUi.Step.SEND)
                resetReplugged = false
                val ticket = FiioResetTicket(target.caps.name)
                val note = if (fiio) client.factoryReset(handle, ticket).note else client.walkPlayFactoryReset(handle, ticket).note
                sent = true
                step(fiio, FiioResetFlow.Step.SENT, WalkPlayResetFlow.Step.SENT)
                resetUi = ResetUi.Running(ResetUi.Step.REPLUG)
                resetReplugged = awaitReplug() != null
                resetUi = ResetUi.Running(ResetUi.Step.WAIT)
                val back = awaitDacBack(RESET_BACK_MS) ?: throw AppFailure(
                    UiText.Res(io.github.talvinor.contour.R.string.reset_failure_not_connected_kept, emptyList()),
                    "The DAC is not connected; the copy is kept.",
                )
                resetUi = ResetUi.Running(ResetUi.Step.READ)
                val after = client.withDevice(back, true, DacClientDispatch(client, back, 0)) as DacSnapshot
                snapshot = after
                step(fiio, FiioResetFlow.Step.COMPARED, WalkPlayResetFlow.Step.COMPARED)
                resetUi = ResetUi.Result(resetChanges(backup, after), note, file.name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UsbLog.line("reset failed: ${e.message}")
                resetUi = ResetUi.Failed(FailureText.of(e), sent, resetBackup != null, file?.name)
            } finally {
                busy = false
                resetRunning = false
            }
        }
    }

    private fun step(fiio: Boolean, fiioStep: FiioResetFlow.Step, walkPlayStep: WalkPlayResetFlow.Step) {
        if (fiio) fiioResetFlow.input = fiioStep else walkPlayResetFlow.input = walkPlayStep
    }

    /** What reads differently after the reset than in [backup]: the slot the DAC is on. */
    private fun resetChanges(backup: Any, after: DacSnapshot): ArrayList<String> {
        val changes = ArrayList<String>()
        if (backup is FiioResetBackup) {
            val active = after.nativeState?.raw?.activeSlot
            if (backup.activeSlot != null && backup.activeSlot != active) changes += "slot: ${backup.activeSlot} -> $active"
        }
        if (backup is WalkPlayResetBackup && backup.slot != after.slot) changes += "slot: ${backup.slot} -> ${after.slot}"
        return changes
    }

    /** Waits for the DAC to leave the bus and come back; null when it did not within the time. */
    suspend fun awaitReplug(): DacHandle? {
        val detaches = dacDetaches
        return withTimeoutOrNull(RESET_BACK_MS) {
            snapshotFlow { dacDetaches to link }.first { (gone, _) -> gone > detaches }
            resetReplugged = true
            snapshotFlow { link }.first { it == Link.CONNECTED }
            findDac()
        }
    }

    /** The DAC once it is connected again, waiting up to [timeoutMs]; null when it is not. */
    suspend fun awaitDacBack(timeoutMs: Long): DacHandle? = withTimeoutOrNull(timeoutMs) {
        while (true) {
            val handle = findDac()
            if (handle != null && manager.hasPermission(handle.usb)) return@withTimeoutOrNull handle
            delay(250)
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }

    /** Stops a scan and tells whether the DAC is free for the reset's own sessions. */
    fun takeDacForReset(): Boolean {
        scanStop = true
        return !busy && !connecting && !renaming && transfers == 0
    }

    /** Reads the DAC afresh after a reset or its restore. */
    fun reloadAfterReset() {
        snapshot = null
        refresh(queryDac = true)
    }

    fun dismissFactoryReset() {
        resetUi = ResetUi.Idle
        resetBackup = null
        resetReplugged = false
    }

    companion object {
        const val ACTION_USB_PERMISSION = "io.github.talvinor.contour.USB_PERMISSION"

        /** How long a write that left the bus waits for the DAC to come back. */
        private const val PENDING_MS = 30_000L
        private const val RESET_READ_MS = 20_000L
        private const val RESET_BACK_MS = 60_000L

        private fun recognise(usb: UsbDevice): DeviceTarget? = DeviceTarget.recognise(usb.vendorId, usb.productId, usb.productName)

        /** Whether the device a USB broadcast names is a DAC the app knows. */
        fun isDac(intent: Intent): Boolean =
            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)?.let { recognise(it) } != null
    }
}

/** One field that reads back other than it was written. */
typealias DataMismatch = String
