/*
 * Runs KtMicroSession under Robolectric against KtMicroStub, with shadowed USB classes. A compiled
 * plan is written, the stub leaves the bus and returns, and a new session reads the device back
 * into FamilyState.Allegro to compare it with the profile. Each session helper call opens its own
 * HidTransport and closes it, so only the stub carries state from one call to the next. Profiles
 * the Allegro cannot hold are refused by KtMicroCodec.compile with IllegalArgumentException before
 * any frame is sent.
 */
package io.github.talvinor.contour.core.native_

import android.os.Looper
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.stubs.KtMicroStub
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
class KtMicroSessionTest {
    private val target = DeviceTarget.byRecord.getValue("kiwi-ears-allegro-mini")
    private val model = requireNotNull(target.ktMicro)
    private val profile = Profile(
        "k", "Allegro", bands = listOf(
            Band("a", FilterType.PEAK, 250.0, 3.5, 0.707, true),
            Band("b", FilterType.PEAK, 4000.0, -2.0, 2.0, true),
        ),
    )

    /**
     * The transport is closed when body returns, even if it throws, because of use.
     */
    private fun <T> session(dac: StubDac, body: (KtMicroSession) -> T): T =
        HidTransport.open(StubDac.manager(), dac.device).use { t ->
            body(KtMicroSession(model, WalkPlayPort(t, DacHandle(dac.device, target, "allegro"))))
        }

    /** Runs [plan]: the save takes the dongle off the bus; it comes back from flash. */
    private fun runAndReplug(dac: StubDac, plan: (KtMicroSession) -> KtMicroCodec.Plan) {
        // The plan is stored in s.last before run executes it.
        session(dac) { s -> s.run(plan(s).also { s.last = it }) }
        // Idling the main looper for two seconds lets the stub come back before the next session
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun aProfileWrittenToTheAllegroReadsBackOnceItIsBackAndAnotherDoesNotMatch() {
        val dac = KtMicroStub().attach()
        // The plan is compiled from what the device currently holds, read in the same session.
        runAndReplug(dac) { s -> KtMicroCodec.compile(profile, s.read(), null) }
        val state = session(dac) { s -> FamilyState.Allegro(model, s.read(), null) }
        assertTrue(state.holds(profile))
        // Ids are cleared on both sides because imported bands get ids of their own.
        assertEquals(profile.bands.map { it.copy(id = "") }, state.importExact()!!.bands.map { it.copy(id = "") })
        // A one-band profile does not match the two-band state, so holds compares the whole band
        // list.
        assertFalse(state.holds(profile.copy(bands = profile.bands.take(1))))
    }

    @Test
    fun theGlobalGainStepWrittenReadsBack() {
        val dac = KtMicroStub().attach()
        runAndReplug(dac) { s ->
            val read = s.read()
            // This hand-built plan writes 5,0,0,0 to register 0x3B, then sends an empty packet.
            // The plan's last argument names that register value.
            val frames = listOf(KtMicroCodec.Frame(4, KtMicroCodec.packet(0x3B, KtMicroCodec.WRITE, listOf(5, 0, 0, 0))), KtMicroCodec.Frame(8, KtMicroCodec.packet()))
            KtMicroCodec.Plan(model, read.deviceKey, frames, read.registers, read.bands, read.eqControl, KtMicroCodec.RegisterValue(0x3B, listOf(5, 0, 0, 0)))
        }
        val gain = session(dac) { s -> s.readRegister(0x3B) }
        // The gain is read in one session and the bands in another. The global-gain reading sits
        // at index 1 of readings.
        assertEquals(SettingReading("global-gain", 5), FamilyState.Allegro(model, session(dac) { it.read() }, gain).readings()[1])
    }

    @Test
    fun bandsTheAllegroCannotHoldAreRefusedBeforeAnythingIsSent() {
        val dac = KtMicroStub().attach()
        val shelf = profile.copy(bands = listOf(Band("s", FilterType.LOW_SHELF, 100.0, 3.0, 0.7, true)))
        session(dac) { s ->
            val read = s.read()
            // The message names the 1-based band, its type and the product.
            val e = assertThrows(IllegalArgumentException::class.java) { KtMicroCodec.compile(shelf, read, null) }
            assertEquals("Band 1: LOW_SHELF is not offered for ${model.productName}", e.message)
            // Six bands exceed the Allegro's limit, so compile refuses them as well.
            assertThrows(IllegalArgumentException::class.java) { KtMicroCodec.compile(profile.copy(bands = List(6) { profile.bands[0] }), read, null) }
        }
        // The register is expected to be untouched after both refusals.
        assertEquals(listOf(100, 0, 0, 0), (dac as KtMicroStub).register(0x26))
    }
}
