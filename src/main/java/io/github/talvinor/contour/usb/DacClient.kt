package io.github.talvinor.contour.usb

import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.core.native_.FiioResetSent
import io.github.talvinor.contour.core.native_.FiioResetTicket
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.KtMicroSession
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.NativeState
import io.github.talvinor.contour.core.native_.ProbePlan
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayReset
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayRestoreResult
import io.github.talvinor.contour.core.native_.WalkPlayResetSent
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.model.probeUac
import io.github.talvinor.contour.ui.ContourAppAction
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Runs reads, writes, probes and factory resets against a connected DAC over HID,
 * one session at a time on a single USB thread.
 */
class DacClient(
  val manager: UsbManager,
  val guardFor: (DacHandle) -> () -> AutoCloseable,
  val audioKeepAlive: (DacHandle) -> UsbAudioKeepAlive?,
  /** A target's trim, used when a write names none. */
  val trimFor: (DeviceTarget) -> Int,
) {
  /**
   * A single thread means every transport call made through [usb] runs in submission order, never
   * concurrently.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor(ContourThreadFactory())
  val usb: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

  companion object {
    /** Process-wide: every USB session, on any device, runs under this lock. */
    val hidLock = Mutex()

    fun familySnapshot(target: DeviceTarget, state: FamilyState, readMs: Long): DacSnapshot {
      // Only an EchoA state with a snapshot supplies firmware; every other state reports "native".
      val firmware = (state as? FamilyState.EchoA)?.snapshot?.firmware ?: "native"
      return DacSnapshot(firmware, state.slot, emptyList(), null, readMs, null, target = target, familyState = state)
    }

    fun nativeSession(target: DeviceTarget, handle: DacHandle, transport: HidTransport): NativeSession =
      NativeSession(target, SharingConfig(target, handle, transport))

    fun nativeSnapshot(target: DeviceTarget, fiio: NativeState.Fiio, readMs: Long): DacSnapshot =
      DacSnapshot("native", fiio.raw.activeSlot, emptyList(), null, readMs, null, fiio, target)

    fun protocol(handle: DacHandle): DeviceProtocol {
      val target = handle.target
      // Throws IllegalStateException naming the target when it has no WalkPlay protocol.
      return target.walkplay ?: error("WalkPlay-only operation unavailable on " + target.caps.name)
    }

    /** A write's [progress] as the percentage a [Steps] fraction reaches. */
    fun percent(progress: ((String) -> Unit)?): ((Float) -> Unit)? =
      progress?.let { report -> { fraction: Float -> report("${(fraction * 100).toInt()}%") } }

    /** The target's WalkPlay profile, when it supports a factory reset. */
    fun resettable(target: DeviceTarget): WalkPlayProfile =
      target.walkplayProfile?.takeIf { WalkPlayReset.enabled(it) }
        ?: error(target.caps.name + " has no factory reset")

    /** A SAVE that makes the DAC leave the bus; it is only verified by a later read. */
    fun savePending(repo: KtMicroSession, startMs: Long): WriteResult {
      val pending = requireNotNull(repo.last as KtMicroCodec.Plan?)
      val elapsed = SystemClock.elapsedRealtime() - startMs
      UsbLog.line("write: SAVE sent, " + elapsed + " ms; the DAC leaves the USB bus; not verified until it is read again")
      return WriteResult(false, emptyList(), elapsed, 0L, null, PendingSave { pending })
    }

    fun walkPlaySession(
      handle: DacHandle,
      transport: HidTransport,
      target: DeviceTarget,
      onSend: () -> Unit,
    ): Pair<WalkPlaySession, WalkPlayPort> {
      val port = WalkPlayPort(transport, handle, onSend)
      val profile = requireNotNull(target.walkplayProfile)
      return Pair(WalkPlaySession(profile, port), port)
    }

    /** Applies [ready], reads the device back and lists every field that differs. */
    fun walkPlayWrite(
      session: WalkPlaySession,
      port: WalkPlayPort,
      ready: DevicePlan.Ready,
      protocol: DeviceProtocol,
      trimDb: Int,
    ): WriteResult {
      // The read-back must exist and be a WalkPlaySnapshot; otherwise this throws before any
      // timing is taken.
      val snapshot = requireNotNull(session.io.guarded { session.write(ready) }.readback) as WalkPlaySnapshot
      val now = SystemClock.elapsedRealtime()
      val lastSendEnd = port.lastSendEndMs
      // Write time runs from the first send to the end of the last; read-back time runs from there
      // to now. Sends at 1000 and ending at 1240, now 1310, give write 240 ms and read-back 70 ms.
      val writeMs = lastSendEnd - port.firstSendMs
      val readMs = now - lastSendEnd
      val lastSlot = requireNotNull(session.lastSlot)
      // A null lastSlot after the write throws IllegalArgumentException instead of comparing
      // against a guessed slot.
      val mismatches = session.mismatches(ready, snapshot, lastSlot.toInt())
      val verified = mismatches.isEmpty()
      UsbLog.line(
        "write: " + (if (verified) "VERIFIED" else "MISMATCH " + mismatches.size) +
          ", write " + writeMs + " ms, read-back " + readMs + " ms",
      )
      for (mismatch in mismatches) UsbLog.line("  $mismatch")
      return WriteResult(
        verified, mismatches, writeMs, readMs,
        DacSnapshot(snapshot.firmware, snapshot.slot, snapshot.bands, snapshot.preampDb, readMs, protocol, trimDb = trimDb),
      )
    }
  }

  /** The handle and transport of the session [withDevice] has open; null between sessions. */
  private var session: Pair<DacHandle, HidTransport>? = null

  /**
   * Runs [body] with the device's HID transport open, on the USB thread and under [hidLock].
   * FiiO devices, and sessions that keep the guard ([resetGuard] false), run inside their audio
   * guard, which is released afterwards when [resetGuard] is set.
   */
  suspend fun <T> withDevice(
    handle: DacHandle,
    resetGuard: Boolean,
    body: (HidTransport) -> T,
  ): T = hidLock.withLock {
    val device = handle.usb
    val fiio = handle.target.fiio
    if (fiio == null && resetGuard) {
      withContext(usb) { HidTransport.open(manager, device).use { inSession(handle, it, body) } }
    } else {
      // The guard factory is looked up on the caller's thread, but the hold itself is taken on the
      // USB thread, before the transport opens.
      val guard = guardFor(handle)
      withContext(usb) {
        val hold = guard()
        try {
          (if (fiio != null) HidTransport.open(manager, device, fiio) else HidTransport.open(manager, device))
            .use { inSession(handle, it, body) }
        } finally {
          // When resetGuard is false the hold is never closed here, so the audio guard stays held
          // after the session ends and the transport closes.
          if (resetGuard) hold.close()
        }
      }
    }
  }

  private fun <T> inSession(handle: DacHandle, transport: HidTransport, body: (HidTransport) -> T): T {
    session = handle to transport
    try {
      return body(transport)
    } finally {
      session = null
    }
  }

  /** Runs [body] on the transport of the [withDevice] session open for [handle], on the USB thread. */
  fun <T> transport(handle: DacHandle, body: (HidTransport) -> T): T {
    val (open, transport) = session ?: error("No USB session is open for ${handle.target.caps.name}")
    check(open.key == handle.key) { "The USB session is open for another DAC" }
    return body(transport)
  }

  /** Switches the session's DAC to [slot] and reads what it holds there. */
  fun readSlot(handle: DacHandle, slot: Int): DacSnapshot = transport(handle, SwitchAction(this, handle, slot, 2)) as DacSnapshot

  /** Selects the Custom EQ of the Gen1 DAC the session is open for, as it comes back on preset 1 after a commit. */
  fun selectCustomEq(model: MoondropGen1Catalog.Model): WriteResult? {
    val handle = checkNotNull(session) { "No USB session is open" }.first
    return transport(handle, SwitchAction(this, handle, 0, 0)) as WriteResult?
  }

  /** What a read after a save that left the bus contradicts in the registers the save was to leave. */
  fun verifySave(readback: DacSnapshot, expected: FiioSnapshot): List<String> {
    val raw = readback.nativeState?.raw ?: return listOf("the DAC was read back without its EQ registers")
    return buildList {
      if (raw.activeSlot != expected.activeSlot) add("slot: wrote ${expected.activeSlot}, read ${raw.activeSlot}")
      if (raw.preampTenths != expected.preampTenths) add("preamp: wrote ${expected.preampTenths}, read ${raw.preampTenths}")
      for (i in expected.bands.indices) {
        val read = raw.bands.getOrNull(i)
        if (read != expected.bands[i]) add("band ${i + 1}: wrote ${expected.bands[i]}, read $read")
      }
    }
  }

  /** Writes a FiiO reset backup back to the session's DAC. */
  fun restoreFiio(handle: DacHandle, backup: FiioResetBackup): FiioRestoreResult =
    transport(handle, DacClientFunction(this, handle, backup, 0)) as FiioRestoreResult

  /** Writes a WalkPlay reset backup (bands, preamp, then settings) back to the session's DAC. */
  fun restoreWalkPlay(handle: DacHandle, backup: WalkPlayResetBackup): WalkPlayRestoreResult = transport(handle) { transport ->
    val session = walkPlaySession(handle, transport, handle.target) { }.first
    session.restore(backup, UsbLog::line, handle.target.settings)
  }

  suspend fun probe(handle: DacHandle, dumpLabel: String, listener: (String) -> Unit) {
    val target = handle.target
    val device = handle.usb
    val walkplay = target.walkplay
    val rep = ProbeReport(dumpLabel, target.caps.name, listener) { SystemClock.elapsedRealtime() }
    rep.note(
      "info",
      (
        "vid %04x pid %04x " +
          when {
            target.fiio != null -> "FiiO"
            walkplay != null -> "WalkPlay"
            else -> "1.6 family"
          }
        ).format(device.vendorId, device.productId),
    )
    val fiio = target.fiio
    // A FiiO target without a probe gap is skipped, not probed with a default gap.
    val gapMs = fiio?.let { ProbePlan.fiioGapMs(it) }
    if (fiio != null && gapMs == null) {
      rep.note("fiio", "skipped: FiiO Control drives ${fiio.productName} with a different protocol (24-bit command IDs)")
    } else if (fiio == null && walkplay == null) {
      rep.note("hid", "skipped: ${target.caps.name} is read by its own session, the probe asks it nothing")
    } else {
      // A failed HID session is reported as a line; the remaining layers still run.
      try {
        // FiiO runs its query sequence with the gap, WalkPlay its probe commands.
        withDevice(handle, resetGuard = true, DacClientAction(fiio, this, handle, target, rep, gapMs))
      } catch (e: IOException) {
        // A null message becomes empty, which matches no busy marker and is reported as an error.
        val m = e.message ?: ""
        // These messages mean the interface could not be claimed or opened, not that the device failed.
        val busy = m.contains("claimInterface") || m.contains("No unambiguous") || m.contains("openDevice failed") ||
          m.contains("no HID interface")
        val prefix = ProbePlan.deviceToken(target.caps.name) + (if (busy) " hid busy: " else " hid err ")
        rep.line("$prefix${e.message}")
      }
    }
    // The permission line is taken under the same lock and thread as sessions, and runs even when
    // the HID layer was skipped or failed.
    hidLock.withLock {
      withContext(usb) {
        rep.note("usb", "permission ${manager.hasPermission(device)}, ${device.interfaceCount} interfaces")
        // The USB audio layer after it: the AudioControl units of the descriptors and the
        // controls of the feature units on the playback path.
        probeUac(device, rep)
      }
    }
    for ((name, c) in rep.layers) rep.line("summary $name ${c.answered}/${c.sent}")
    // Totals add up every layer; layers at 3/4 and 2/2 give "done 5/6".
    val a = rep.layers.values.sumOf { it.answered }; val s = rep.layers.values.sumOf { it.sent }
    rep.line("done $a/$s ${rep.nowMs() - rep.start}")
  }

  /* ---------------------- factory reset (destructive, user-invoked only) ---------------------- */

  /** Factory-resets a FiiO device and returns what was sent. */
  @Throws(IOException::class)
  suspend fun factoryReset(handle: DacHandle, ticket: FiioResetTicket): FiioResetSent {
    var sent: FiioResetSent? = null
    try {
      withDevice(handle, resetGuard = true) { transport ->
        sent = nativeSession(handle.target, handle, transport).factoryReset(ticket)
      }
    } catch (e: IOException) {
      // A reset that already went out is reported even when the session fails afterwards.
      UsbLog.line("reset: ${e.message}")
      return sent ?: throw e
    }
    // A normal return means the body finished, so sent is set; exceptions other than IOException
    // propagate unchanged.
    return requireNotNull(sent)
  }

  /**
   * A/B: [bands] go to the RAM of [slot] and are applied, the flash left alone, by
   * ContourAppAction's temporary sequence (MICRO only); a null entry plays its slot's factory flat
   * band.
   */
  suspend fun writeTemporary(handle: DacHandle, slot: Int, bands: List<WalkPlay.BandWrite?>) {
    withDevice(handle, resetGuard = true) { transport ->
      val session = walkPlaySession(handle, transport, handle.target) { }.first
      session.io.guarded(ContourAppAction(session, ArrayList(bands), slot))
      transport.checkSession()
    }
  }

  /** Factory-resets a WalkPlay device and returns what was sent. */
  @Throws(IOException::class)
  suspend fun walkPlayFactoryReset(handle: DacHandle, ticket: FiioResetTicket): WalkPlayResetSent {
    var sent: WalkPlayResetSent? = null
    try {
      withDevice(handle, resetGuard = true) { transport ->
        val target = handle.target
        val session = walkPlaySession(handle, transport, target) { }.first
        sent = session.factoryReset(resettable(target), ticket)
      }
    } catch (e: IOException) {
      UsbLog.line("reset: ${e.message}")
      return sent ?: throw e
    }
    return requireNotNull(sent)
  }

  /* ---------------------------------- app to device ---------------------------------- */

  /** Writes [profile] through the target's own protocol, refusing read-only targets and profiles it cannot hold. */
  suspend fun writeProfile(
    handle: DacHandle,
    profile: Profile,
    nativeSlot: Int?,
    progress: ((String) -> Unit)?,
    trimOverride: Int?,
  ): WriteResult {
    val target = handle.target
    // An override wins even when it is 0; only null falls back to the target's trim.
    val trim = trimOverride ?: trimFor(target)
    // The read-only check comes before any profile check, so a read-only target is refused without
    // opening the device.
    if (target.readOnly) {
      throw IOException(String.format(Proven.READ_ONLY_ISSUE, target.caps.name))
    }
    // Protocols are tried in a fixed order, echo, Moondrop, KT Micro, gen1, then WalkPlay, and the
    // first one present handles the write. Each one checks the profile before opening the device.
    target.echo?.let { echo ->
      target.issues(profile).takeIf { it.isNotEmpty() }?.let { error(it.joinToString("; ")) }
      return withDevice(handle, true, DacClientLambda13(echo, handle, profile, progress, target, this)) as WriteResult
    }
    target.moondrop?.let { moondrop ->
      target.issues(profile).takeIf { it.isNotEmpty() }?.let { error(it.joinToString("; ")) }
      // The plan uses the preamp computed for Q-form shelves.
      val plan = MoondropCodec.planFor(moondrop, profile.bands, profile.effectivePreampDb(ShelfForm.Q))
      val planIssues = plan.warnings
      // Only an issue-free plan reaches the device; otherwise the collected issues are thrown
      // together.
      if (planIssues.isEmpty()) {
        return withDevice(handle, true, DacClientLambda13(moondrop, plan, progress, handle, target, this)) as WriteResult
      }
      error(planIssues.joinToString("; "))
    }
    target.ktMicro?.let { ktMicro ->
      target.issues(profile).takeIf { it.isNotEmpty() }?.let { error(it.joinToString("; ")) }
      return withDevice(handle, true, DacClientLambda13(ktMicro, progress, handle, target, profile, this)) as WriteResult
    }
    target.gen1?.let { gen1 ->
      target.issues(profile).takeIf { it.isNotEmpty() }?.let { error(it.joinToString("; ")) }
      // Gen1 writes keep the audio guard held after the session.
      return withDevice(handle, false, DacClientLambda13(gen1, progress, this, handle, target, profile)) as WriteResult
    }
    // A target that is neither native nor one of the protocols above must have WalkPlay; otherwise
    // this throws.
    if (!target.native) {
      val walkplay = requireNotNull(target.walkplay)
      // WalkPlay validates through its own plan, which replaces the target issue check.
      return when (val plan = walkplay.plan(trim, profile)) {
        is DevicePlan.Rejected -> error(plan.issues.joinToString("; "))
        is DevicePlan.Ready -> withDevice(handle, true) { transport ->
          val (session, port) = walkPlaySession(handle, transport, target) { }
          walkPlayWrite(session, port, plan, protocol(handle), trim)
        }
        else -> throw NoWhenBranchMatchedException()
      }
    }
    target.issues(profile).takeIf { it.isNotEmpty() }?.let { error(it.joinToString("; ")) }
    // A device that disconnects on save keeps its audio guard held after the session.
    return withDevice(handle, target.fiio?.disconnectOnSave != true, DacClientLambda13(nativeSlot, target, this, handle, profile, progress, 0)) as WriteResult
  }

  /** Counts finished steps out of [total] and reports progress as a fraction
   *  that stays below 1. */
  class Steps(private val total: Int, private val report: ((Float) -> Unit)?) {
    private var done = 0
    fun tick() {
      done += 1
      // The denominator stays above done, so total 4 reports 0.25, 0.5, 0.75, 0.8.
      report?.invoke(done.toFloat() / max(total, done + 1))
    }
  }
}
