/*
 * Runs one USB job per instance on the HidTransport passed to invoke. The job is either a state
 * read that branches by the target's family, or a test write for the Micro protocol. The read path
 * uses one of three routes: a WalkPlay session, a native FiiO session with retried reads, or a
 * family session over a WalkPlayPort. It times the work with elapsedRealtime, logs one line and
 * returns a snapshot built by DacClient helpers. The write path reads the current bands, lowers
 * band 1 and sends a full plan back through DacClient.walkPlayWrite.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.WalkPlay.BandWrite
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.GuardedPort
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.KtMicroSession
import io.github.talvinor.contour.core.native_.MoondropGen1Codec
import io.github.talvinor.contour.core.native_.MoondropGen1Session
import io.github.talvinor.contour.core.native_.MoondropSession
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.WalkPlayProfiles
import io.github.talvinor.contour.core.native_.WalkPlaySession

import java.io.IOException
import androidx.emoji2.text.MetadataRepo


/**
 * [DacClient] USB work on a [HidTransport] for one device handle: class id 0 reads the device
 * state, any other id performs the Micro-only test write.
 */
class DacClientDispatch(
    val client: DacClient,
    val handle: DacHandle,
    val classId: Byte,
) : (Any?) -> Any? {

    /**
     * The argument must be a HidTransport, or the cast throws ClassCastException. The when's value
     * is the result: a snapshot on the read path, and walkPlayWrite's result on the write path.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0.toByte() -> {
                val transport = p1 as HidTransport
                val target = handle.target
                val gen1 = target.gen1
                val walkplay = target.walkplay
                // The order of checks picks the family: a WalkPlay target wins over a FiiO one,
                // and only targets with neither reach the port-based families below.
                if (walkplay != null) {
                    val t0 = SystemClock.elapsedRealtime()
                    val (session, _) = DacClient.walkPlaySession(handle, transport, target) { }
                    val snapshot = session.read()
                    val ms = SystemClock.elapsedRealtime() - t0
                    // The trim goes into the log only when it is nonzero, but it is passed into
                    // the snapshot either way.
                    val maxVolDb = client.trimFor(target)
                    UsbLog.line(
                        "read: ${if (walkplay.experimental) "${walkplay.caps.name}, " else ""}" +
                            "firmware ${snapshot.firmware}, slot ${snapshot.slot}, preamp ${snapshot.preampDb} dB" +
                            (if (maxVolDb != 0) " (MAX VOLUME ${maxVolDb} dB)" else "") + ", $ms ms"
                    )
                    DacSnapshot(
                        snapshot.firmware, snapshot.slot, snapshot.bands, snapshot.preampDb, ms, walkplay,
                        trimDb = maxVolDb,
                    )
                } else if (target.fiio != null) {
                    val t0 = SystemClock.elapsedRealtime()
                    val session = DacClient.nativeSession(target, handle, transport)
                    val port = session.port as SharingConfig
                    port.guard()
                    val codec = session.codec()
                    // retry reads that time out, pausing between attempts
                    val attempts = 5
                    var failure: IOException? = null
                    var attempt = 0
                    // Up to five reads are tried. A reply timeout is stored and retried after a
                    // 400 ms pause, with no pause after the last attempt. Any other IOException is
                    // rethrown at once. Example: five timeouts give four pauses, then the stored
                    // last timeout is thrown.
                    while (attempt < attempts) {
                        val state = try {
                            session.readFiio(codec)
                        } catch (e: IOException) {
                            failure = e
                            if (!NativeSession.isReplyTimeout(e)) throw e
                            if (attempt < attempts - 1) session.pause(400L)
                            attempt++
                            continue
                        }
                        // The port guard runs again after a successful read, and the transport
                        // session is checked before timing and logging.
                        port.guard()
                        transport.checkSession()
                        val ms = SystemClock.elapsedRealtime() - t0
                        // Preamp in dB is raw tenths minus the codec offset, divided by ten; raw
                        // 35 with offset 60 logs -2.5 dB.
                        UsbLog.line(
                            "read: ${target.caps.name}, slot ${state.raw.activeSlot}, preamp " +
                                "${(state.raw.preampTenths - state.codec.offsetTenths) / 10.0} dB, " +
                                "$ms ms"
                        )
                        return DacClient.nativeSnapshot(target, state, ms)
                    }
                    // This is reached only when every attempt timed out, so failure holds the last
                    // timeout.
                    throw checkNotNull(failure)
                } else {
                    // Gen1 ports use report id 1 and the other families 75.
                    val waitMs = if (gen1 != null) 1 else 75
                    val port = WalkPlayPort(transport, handle, waitMs) { }
                    val t0 = SystemClock.elapsedRealtime()
                    val moondrop = target.moondrop
                    val ktMicro = target.ktMicro
                    // Moondrop is checked before Gen1, then KtMicro; a target with none of these
                    // is read with the EchoA WalkPlay profile.
                    val state = when {
                        moondrop != null -> FamilyState.Dawn(moondrop, MoondropSession(moondrop, port).read(true))
                        gen1 != null -> {
                            val repo = MoondropGen1Session(gen1, port)
                            // The Gen1 snapshot read runs inside the session io's guarded block.
                            val snapshot = repo.io
                                .guarded { repo.readSnapshot() }
                            FamilyState.Dusk(gen1, snapshot)
                        }
                        ktMicro != null -> {
                            val kt = KtMicroSession(ktMicro, port)
                            val base = kt.read()
                            // read the global gain register only when the catalog defines user gain steps;
                            // a reply timeout or an unparsable reply leaves it null
                            val raw = if (ktMicro.data.globalGainUserSteps != null) {
                                val delegate = kt.io.delegate as WalkPlayPort
                                // The delegate port is guarded before the register read and again
                                // after it, whether the read returned a value or was caught.
                                delegate.guard()
                                val repoPort = kt.port
                                val value = try {
                                    KtMicroCodec.parseRegister(
                                        kt.reply(KtMicroCodec.readRegister(59), 82), repoPort.deviceKey, 59, 82
                                    )
                                } catch (e: IOException) {
                                    // Both catch branches guard the session port first; other
                                    // IOExceptions still propagate after that guard.
                                    repoPort.guard()
                                    if (!GuardedPort.isReplyTimeout(e)) throw e
                                    null
                                } catch (_: IllegalArgumentException) {
                                    repoPort.guard()
                                    null
                                }
                                delegate.guard()
                                value
                            } else null
                            FamilyState.Allegro(ktMicro, base, raw)
                        }
                        else -> {
                            val p = WalkPlayProfiles.echoA
                            FamilyState.EchoA(p, WalkPlaySession(p, port).read())
                        }
                    }
                    // The session check runs after whichever family read finished and before the
                    // elapsed time is taken.
                    transport.checkSession()
                    val ms = SystemClock.elapsedRealtime() - t0
                    // Only the first line of the state description is logged.
                    UsbLog.line("read: ${state.describe().lineSequence().first()}, $ms ms")
                    DacClient.familySnapshot(target, state, ms)
                }
            }
            else -> {
                val transport = p1 as HidTransport
                val protocol = DacClient.protocol(handle)
                val target = handle.target
                // Any non-Micro protocol goes to the else branch and fails with
                // IllegalStateException.
                if (protocol == DeviceProtocol.MICRO) {
                    val (session, port) = DacClient.walkPlaySession(handle, transport, target) { }
                    val snap = session.read()
                    val b1 = snap.bands[0].registers
                    // Gain is held in 1/256 dB units, so gain256 -512 (-2 dB) becomes -640 (-2.5
                    // dB).
                    val newGain = b1.gain256 - 128 // lower band 1 by 0.5 dB
                    // The check applies to the lowered value against -2560: a band at -2496 would
                    // become -2624 and be refused with IllegalArgumentException.
                    require(newGain >= -10 * 256) { "band 1 already at -10 dB, refusing" }
                    // The plan keeps the preamp that was read and rebuilds every band from its
                    // registers, turning gain and Q from 1/256 units into doubles. Only index 0
                    // takes the new gain, and each band uses the Micro coefficient rate.
                    val plan = DevicePlan.Ready(snap.preampDb, snap.bands.mapIndexed { i, b ->
                        val r = b.registers
                        BandWrite(
                            r.index, r.freq, (if (i == 0) newGain else r.gain256) / 256.0, r.q256 / 256.0,
                            r.typeCode, coefficientRateHz = DeviceProtocol.MICRO.caps.coefficientRateHz,
                        )
                    })
                    // The session and port from the read are reused for the write, together with
                    // the target's trim.
                    DacClient.walkPlayWrite(session, port, plan, DeviceProtocol.MICRO, client.trimFor(target))
                } else error("Test write is Micro-only")
            }
        }
    }
}
