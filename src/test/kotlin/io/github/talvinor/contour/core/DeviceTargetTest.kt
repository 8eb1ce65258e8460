/*
 * Checks DeviceTarget across device families. It covers recognition by USB vendor id, product id
 * and name, the issue lists that refuse profiles a family cannot hold, and refusals of the preamp.
 * It also covers each device's setting rows and the codec plans for Moondrop, first-generation
 * Moondrop and the WalkPlay dialects MAX and MICRO. Most refusals go through assertRefused, which
 * compares the exact list and requires each message to match a CoreText pattern.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.native_.FiioCatalog
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.core.native_.MoondropGen1Codec
import io.github.talvinor.contour.core.native_.WalkPlaySettings
import io.github.talvinor.contour.ui.CoreText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceTargetTest {
    /**
     * Every band built by this helper shares the id "b", is enabled, and defaults to a PEAK with Q
     * 1.
     */
    private fun peak(hz: Double, db: Double, q: Double = 1.0, type: FilterType = FilterType.PEAK) =
        Band("b", type, hz, db, q, true)

    /**
     * A null preamp means the automatic preamp.
     */
    private fun profile(vararg bands: Band, preamp: Double? = null) = Profile("p", "P", bands = bands.toList(), preampDb = preamp)

    /**
     * getValue throws on an unknown record id, so a mistyped id fails the test at once.
     */
    private fun target(id: String) = DeviceTarget.byRecord.getValue(id)

    /** Every refusal is one of the app's own messages, so it is shown translated. */
    private fun assertRefused(issues: List<String>, vararg expected: String) {
        // Both the order and the count of issues must match, not only membership.
        assertEquals(expected.toList(), issues)
        issues.forEach { issue -> assertTrue(issue, CoreText.all.any { it.pattern.matches(issue) }) }
    }

    @Test
    fun recognisesOneDeviceOfEachFamilyByItsUsbIds() {
        // recognise takes the vendor id, the product id and the product name, and returns null
        // when no device matches.
        val dawn = DeviceTarget.recognise(13784, 285, "DAWN PRO2")!!
        assertSame(MoondropCatalog.dawnPro2, dawn.moondrop)
        assertSame(MoondropGen1Catalog.duskSp, DeviceTarget.recognise(13784, 5273, "DUSK-SP")!!.gen1)
        assertEquals("Kiwi Ears-Allegro Mini", DeviceTarget.recognise(0x31B2, 0x0111, "Kiwi Ears-Allegro Mini")!!.ktMicro!!.productName)
        // MAX is recognised with a null name, so its product id alone is enough.
        assertSame(DeviceTarget.MAX, DeviceTarget.recognise(13058, DeviceProtocol.MAX.caps.productId, null))
        assertSame(FiioCatalog.KA15, DeviceTarget.recognise(10610, 260, "FIIO KA15")!!.fiio)
        // The Echo-A shares its vendor with every WalkPlay unit and is told by its name as well.
        assertNull(DeviceTarget.recognise(13058, 4805, "OTHER"))
        assertTrue(DeviceTarget.recognise(13058, 4805, "ECHO-A")!!.readOnly)
        // A known vendor with an unknown product id gives null.
        assertNull(DeviceTarget.recognise(13784, 999, null))
        // recordIdOf maps a recognised target back to the same id that byRecord uses.
        assertEquals("moondrop-dawn-pro-2", Proven.recordIdOf(dawn))
    }

    @Test
    fun refusesWhatEachFamilyCannotHold() {
        val wide = profile(peak(1000.0, 15.0), peak(20.0, 0.0, type = FilterType.BAND_PASS))
        // The Dawn writes its range with one decimal, while the Dusk on the next line writes whole
        // numbers. Each family formats its own messages, and issues follow band order.
        assertRefused(target("moondrop-dawn-pro-2").issues(profile(peak(1000.0, 15.0))), "Band 1: gain 15.0 dB outside -18.0..12.0 dB")
        assertRefused(target("moondrop-dusk").issues(wide), "Band 1: gain 15 dB outside -12..12 dB", "Band 2: type unsupported")
        assertRefused(target("kiwi-ears-allegro-mini").issues(profile(peak(100.0, 0.0, type = FilterType.LOW_SHELF))),
            "Band 1: type unsupported")
        // Six bands that each fit still give one count issue and no band issues, and nothing is
        // cut to fit.
        assertRefused(target("kiwi-ears-allegro-mini").issues(profile(*Array(6) { peak(100.0, 0.0) })),
            "KT supports 5 bands; no truncation")
        // One band out of range on both frequency and Q gives two issues, frequency first.
        assertRefused(target("fiio-ka15").issues(profile(peak(10.0, 3.0, q = 20.0))),
            "Band 1: freq 10 Hz outside 20-20000 Hz", "Band 1: Q 20.00 outside 0.10-10.00")
        // MICRO reports the type, frequency and gain as separate issues. The preamp of -12 is not
        // refused because it is inside -30..0.
        assertRefused(DeviceTarget.MICRO.issues(profile(peak(1000.0, 3.0, type = FilterType.LOW_PASS), peak(30000.0, 11.0), preamp = -12.0)),
            "Band 1: LOW_PASS is not supported by Protocol Micro", "Band 2: 30000 Hz outside 20-20000 Hz",
            "Band 2: 11 dB outside -10..10 dB")
        assertRefused(DeviceTarget.MICRO.issues(profile(*Array(9) { peak(1000.0, 0.0) })), "9 enabled bands; Protocol Micro has 8")
        // Other dialects name the band outside their ranges; the import of a DAC state tells on it.
        assertEquals(listOf("Band 1: PEAK 1000 Hz 11 dB Q 1.00: outside CrinEar Protocol Max supported types/ranges"),
            DeviceTarget.MAX.issues(profile(peak(1000.0, 11.0))))
        // A positive preamp is outside the allowed range even when every band is a cut.
        assertRefused(DeviceTarget.MAX.issues(profile(peak(1000.0, -3.0), preamp = 2.0)), "Preamp 2 dB outside -30..0 dB range")
        assertTrue(target("moondrop-dawn-pro-2").issues(profile(peak(1000.0, 3.0))).isEmpty())
    }

    @Test
    fun refusesAPreampTheDeviceDoesNotPlay() {
        val boost = listOf(peak(1000.0, 6.0))
        // With the automatic preamp, a single +6 dB boost is acceptable on MICRO.
        assertNull(DeviceTarget.MICRO.autoRefusal(boost))
        // A requested 3.5 dB is reported as 3 dB in the message.
        assertRefused(listOfNotNull(DeviceTarget.MICRO.preampRefusal(boost, 3.5)), "Preamp 3 dB outside -30..0 dB range")
        // The EPZ TP65 keeps its preamp at 0 dB, so any boost needing a cut is refused. Here +6 dB
        // needs -6 dB.
        assertRefused(listOfNotNull(DeviceTarget.EPZ_TP65.autoRefusal(boost)),
            "Contour does not write the EPZ TP65 preamp yet, so it stays at 0 dB; this EQ asks for -6 dB. " +
                "Reduce the boosts, or set the preamp to 0 dB (boosts may then clip).")
        // Eight broad +10 dB peaks at the same frequency add up to 80 dB. The automatic preamp
        // then needs -80 dB, below MICRO's -30 dB floor.
        val loud = List(8) { peak(1000.0, 10.0, q = 0.1) }
        assertRefused(listOfNotNull(DeviceTarget.MICRO.autoRefusal(loud)),
            "this EQ needs -80 dB; Contour supports down to -30 dB for this device. Reduce the combined boosts.")
        // The Dusk makes no automatic-preamp refusal for the same bands.
        assertNull(target("moondrop-dusk").autoRefusal(loud))
    }

    @Test
    fun joinsEachDeviceToItsSettingRows() {
        assertEquals(listOf("eq-index", "global-gain", "pre-gain"), target("moondrop-dawn-pro-2").settings.map { it.id })
        assertEquals(listOf("CUSTOM", "PRESET 1", "PRESET 2", "PRESET 3", "PRESET 4", "PRESET 5"),
            target("moondrop-dusk").settings.single().options)
        val gain = target("kiwi-ears-allegro-mini").settings.last()
        // The raw gain range 1..15 is shown from -18.0 to +3.0, so 14 steps span 21 dB.
        assertEquals(listOf(1, 15, "-18.0", "+3.0"), listOf(gain.min, gain.max, gain.valueText!!(1), gain.valueText!!(15)))
        assertEquals(listOf("dac-filter", "work-mode", "balance", "mic"), DeviceTarget.MAX.settings.map { it.id })
        assertEquals(listOf("mic"), target("moondrop-echo-a").settings.map { it.id })
        val fiio = target("fiio-ka15").settings
        assertEquals("volume", fiio.first().id)
        // The FiiO rows can be read, but none of them can be written.
        assertTrue(fiio.none { it.writeEnabled })
        // A balance of -3 is written as 253 on channel 1 and read back as 3 there.
        assertEquals(3, WalkPlaySettings.balanceDecode(WalkPlay.report(0x80, 0x16, 4, 1, 0, 253, 0)))
    }

    @Test
    fun plansTheDawnAsReportsItsGuardLetsOut() {
        val model = MoondropCatalog.dawnPro2
        // planFor returns the band writes, any warnings and the pre-gain to send.
        val plan = MoondropCodec.planFor(model, listOf(peak(100.0, -3.0)), -4.0)
        assertTrue(plan.warnings.isEmpty())
        // Bands the profile leaves out are flat peaks at the default frequencies.
        assertEquals(listOf(100) + MoondropCodec.DEFAULT_FREQS.drop(1), plan.writes.map { it.frequencyHz })
        val steps = MoondropCodec.writeSteps(model, plan.writes, plan.preGainDb, -512)
        assertEquals(13, steps.size)
        // requireSendable is applied to every write payload and every read query, so a payload it
        // rejects fails the test.
        steps.forEach { MoondropCodec.requireSendable(it.payload) }
        MoondropCodec.readQueries(model).forEach { MoondropCodec.requireSendable(it.bytes) }
        // Bytes are compared as unsigned values by masking with 0xff.
        assertEquals(listOf(1, 0x23, 2, 0, 0xFC), steps[10].payload.map { it.toInt() and 0xff })
    }

    @Test
    fun plansTheDuskOnEveryPreset() {
        // One peak still yields nine writes. The slots the profile leaves out take the factory
        // frequencies, as the check on slot 8 shows.
        val writes = MoondropGen1Codec.plan(MoondropGen1Catalog.duskSp, listOf(peak(1000.0, 2.5)))
        assertEquals(9, writes.size)
        assertEquals(MoondropGen1Codec.Meta(1000, 256, 0, 3), writes[0].meta)
        assertEquals(MoondropGen1Catalog.dusk.factoryFrequenciesHz[8], writes[8].meta.freqHz)
        // The Dusk session test indexes these coefficient sets by position in RATES.
        assertEquals(5, writes[0].coefficients.size)
    }

    @Test
    fun plansAWalkPlayWriteAndReadsItBackExactly() {
        // The first argument is the volume trim. With a trim of 0, a preamp of -4.2 comes out as
        // -5.
        val plan = DeviceProtocol.MAX.plan(0, profile(peak(1000.0, -3.5, q = 2.0), peak(80.0, 4.0, 0.7, FilterType.LOW_SHELF),
            preamp = -4.2)) as DevicePlan.Ready
        assertEquals(-5, plan.preampDb)
        val steps = DeviceProtocol.MAX.writeSequence(3, plan, null)
        // Eight bands, the preamp, apply and save.
        assertEquals(11, steps.size)
        // Report bytes are turned into unsigned ints before they are compared.
        val band = steps[0].report.map { it.toInt() and 0xff }
        assertEquals(listOf(0x4B, 0x01, 0x09, 0x18, 0, 0, 0, 0), band.take(8))
        assertEquals(listOf(0xE8, 0x03, 0x00, 0x02, 0x80, 0xFC, 2, 0, 3), band.subList(28, 37))
        // Index 8 is the ninth step, the preamp report, which comes after the eight band reports.
        assertEquals(listOf(0x4B, 1, 3, 2, 0, 0xFB), steps[8].report.take(6).map { it.toInt() and 0xff })
        // The Micro carries the volume trim in its preamp, and imports what it holds.
        val micro = DeviceProtocol.MICRO.plan(-6, profile(peak(1000.0, -3.5, q = 2.0), preamp = -1.0)) as DevicePlan.Ready
        // The trim of -6 plus the preamp of -1 gives -7.
        assertEquals(-7, micro.preampDb)
        // The planned writes are rebuilt as bands read from the device. Only slot 0 is enabled,
        // which is why seven disabled slots are reported.
        val held = micro.bands.map { w ->
            WalkPlay.DeviceBand(w.registers(), ProtocolMicro.type(w.typeCode)!!, w.freq.toDouble(), w.gainDb, w.q, w.index == 0)
        }
        val imported = ProtocolMicro.importExact(held, -1) as DacImport.Ready
        assertEquals(listOf(Band("dac0", FilterType.PEAK, 1000.0, -3.5, 2.0, true)), imported.eq.bands)
        assertEquals("7 disabled DAC slots left out.", imported.warning)
        // The plan matches the registers it would itself produce.
        assertTrue(ProtocolMicro.matches(-7, micro, micro.bands.map { it.registers() }))
    }
}
