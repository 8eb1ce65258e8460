/*
 * Runs the Moondrop sessions under Robolectric against stub DACs. For the Dawn, it selects an EQ
 * index, writes a MoondropCodec plan, reads it back into FamilyState.Dawn, and writes the global
 * gain. It also shows a write refused when no index has been selected. For the Dusk, it selects
 * preset 0, sends meta frames, then one coefficient frame per rate, then a commit. It idles the
 * looper so the stub returns, then reads the preset back and compares it with the plan and the
 * profile.
 */
package io.github.talvinor.contour.core.native_

import android.os.Looper
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.stubs.MoondropDawnStub
import io.github.talvinor.contour.stubs.MoondropDuskStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.StubDac
import io.github.talvinor.contour.usb.DacHandle
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.WalkPlayPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class])
class MoondropSessionTest {
    private val dawn = DeviceTarget.byRecord.getValue("moondrop-dawn-pro-2")
    private val dusk = DeviceTarget.byRecord.getValue("moondrop-dusk")
    /**
     * The explicit -4 dB preamp is what effectivePreampDb returns.
     */
    private val profile = Profile(
        "m", "Moon", bands = listOf(
            Band("a", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true),
            Band("b", FilterType.PEAK, 3000.0, -3.0, 1.4, true),
        ), preampDb = -4.0,
    )

    /**
     * Each helper opens a transport for one body and closes it afterwards.
     */
    private fun <T> dawn(dac: StubDac, body: (MoondropSession) -> T): T = HidTransport.open(StubDac.manager(), dac.device).use { t ->
        body(MoondropSession(dawn.moondrop!!, WalkPlayPort(t, DacHandle(dac.device, dawn, "dawn"))))
    }

    private fun <T> dusk(dac: StubDac, body: (MoondropGen1Session) -> T): T = HidTransport.open(StubDac.manager(), dac.device).use { t ->
        body(MoondropGen1Session(dusk.gen1!!, WalkPlayPort(t, DacHandle(dac.device, dusk, "dusk"), 1) {}))
    }

    @Test
    fun aProfileWrittenToTheDawnReadsBackAndItsGainToo() {
        dawn(MoondropDawnStub().attach()) { s ->
            assertEquals(7, s.io.guarded { s.writeEqIndex(7) })
            val plan = MoondropCodec.planFor(s.model, profile.bands, profile.effectivePreampDb(ShelfForm.Q))
            val outcome = s.io.guarded { s.write(plan.writes, plan.preGainDb) }
            // The outcome's reason serves as the assertion message when verification fails.
            assertTrue(outcome.reason, outcome.verified)
            val state = FamilyState.Dawn(s.model, s.read(true))
            assertTrue(state.matches(profile))
            // A different preamp alone is enough to make matches false.
            assertFalse(state.matches(profile.copy(preampDb = -5.0)))
            val gain = s.writeGain(MoondropCodec.GainRegister.GLOBAL, -4.5)
            assertTrue(gain.reason, gain.verified)
            // The readback is a Snapshot, and the global gain comes back exactly as -4.5.
            assertEquals(-4.5, (gain.readback as MoondropCodec.Snapshot).globalGain.db, 0.0)
        }
    }

    @Test
    fun theDawnRefusesAWriteWhileItPlaysOneOfItsOwnIndexes() {
        val dac = MoondropDawnStub().attach() as MoondropDawnStub
        dawn(dac) { s ->
            val plan = MoondropCodec.planFor(s.model, profile.bands, -4.0)
            // No index has been selected, so the write is refused with this message.
            val e = assertThrows(IllegalArgumentException::class.java) { s.write(plan.writes, plan.preGainDb) }
            assertTrue(e.message!!.contains("switch the DAC to its PEQ mode first; nothing written"))
        }
        // The stub is still at index 0 after the refusal.
        assertEquals(0, dac.activeIndex)
    }

    @Test
    fun aProfileWrittenToTheDuskCustomEqReadsBackOnceTheCableIsBack() {
        val dac = MoondropDuskStub().attach()
        val model = dusk.gen1!!
        // The plan is built once, outside both sessions, so the same plan is written and later
        // checked by matches.
        val plan = MoondropGen1Codec.plan(model, profile.bands)
        dusk(dac) { s ->
            assertEquals(0, s.io.guarded { s.selectPreset(0) })
            val write = MoondropGen1Codec.Kind.WRITE
            // Frame order is one meta frame per write, then each write's coefficient frame for
            // every entry of RATES, then one commit. Masking the gain with 0xFFFFFF keeps its low
            // 24 bits.
            s.runSteps(plan.map { w ->
                MoondropGen1Codec.Frame(write, MoondropGen1Codec.payload(220, 0, 0, w.index, w.meta.freqHz, w.meta.qRaw, w.meta.type, w.meta.gainDb and 0xFFFFFF), "meta", 6L)
            } + plan.flatMap { w ->
                MoondropGen1Codec.RATES.mapIndexed { r, (code, _) -> MoondropGen1Codec.Frame(write, MoondropGen1Codec.payload(220, 0, code, w.index, 3, *w.coefficients[r]), "rate", 6L) }
            } + MoondropGen1Codec.Frame(write, MoondropGen1Codec.payload(220, 0, 255), "commit", 10L))
        }
        // Idling the looper lets the stub come back after the commit, before the second session
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        dusk(dac) { s ->
            assertEquals(1, MoondropPresetRead(s, 0)())
            s.selectPreset(0)
            val read = MoondropPresetRead(s, 1)() as MoondropGen1Codec.Snapshot
            assertTrue(FamilyState.Dusk(model, read).holds(profile))
            // matches returns a list of differences, and empty means plan and device agree.
            assertEquals(emptyList<String>(), MoondropGen1Codec.matches(model, plan, FamilyState.Dusk(model, read)))
            assertFalse(FamilyState.Dusk(model, read).holds(profile.copy(bands = profile.bands.take(1))))
            val select = MoondropGen1Codec.Frame(MoondropGen1Codec.Kind.WRITE, MoondropGen1Codec.payload(0x5A, 0, 0x5A, 6), "preset 6")
            // runSteps refuses this raw preset-select frame with IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { s.runSteps(listOf(select)) }
        }
    }
}
