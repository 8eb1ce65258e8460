package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.UsbIdentity
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FamilySettings
import io.github.talvinor.contour.core.native_.FiioCatalog
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.core.native_.MoondropGen1Codec
import io.github.talvinor.contour.core.native_.WalkPlaySettings
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayProfiles
import java.util.Locale

/**
 * One device the app knows, joined to its data: what it can hold, which family drives it (a
 * WalkPlay dialect, the Echo-A, the Dawn Pro 2, the Dusk, a KT Micro dongle or a FiiO), and the
 * rules for its preamp. Exactly one of [walkplay], [echo], [moondrop], [gen1], [ktMicro] and [fiio]
 * is set.
 */
class DeviceTarget private constructor(
    val caps: DeviceCapabilities,
    val walkplay: DeviceProtocol? = null,
    val walkplayProfile: WalkPlayProfile? = null,
    val echo: WalkPlayProfile? = null,
    val moondrop: MoondropCatalog.Model? = null,
    val gen1: MoondropGen1Catalog.Model? = null,
    val ktMicro: KtMicroCatalog.Model? = null,
    val fiio: FiioConfig? = null,
    /** The USB product name the device must report, where its ids are shared; null = any. */
    private val usbName: String? = null,
) {
    /** Driven by its own session rather than a WalkPlay dialect. */
    val native: Boolean get() = walkplay == null

    /** One of the families whose read state is a FamilyState. */
    val isFamily: Boolean get() = echo != null || moondrop != null || gen1 != null || ktMicro != null

    /** The Echo-A is read, not written, unless the build proves it. */
    val readOnly: Boolean get() = echo != null && !Proven.on(false)

    val experimental: Boolean get() = walkplay?.experimental == true

    /** The USER slot a native write goes to when it names none: a FiiO's first. */
    val destinationSlot: Int? get() = fiio?.userSlots?.minOrNull()

    /** Only the Micro dialect carries the volume trim in its preamp. */
    val takesVolumeTrim: Boolean get() = walkplay == DeviceProtocol.MICRO

    /** Whether the preamp goes to the device in whole dB. */
    private val wholeDb: Boolean get() = walkplay != null || echo != null

    /** Whether the device plays the profile's preamp at all; the Dusk and the KT dongles do not. */
    private val writesPreamp: Boolean get() = gen1 == null && ktMicro == null

    val preampMin: Double get() = PREAMP_MIN_DB.toDouble()

    val preampMax: Double get() = (walkplayProfile?.preampMaxDb ?: 0).toDouble()

    val preampStep: Double get() = if (wholeDb) 1.0 else 0.1

    /** The DAC-wide settings the device shows: its family's rows, its WalkPlay profile's or its FiiO placements. */
    val settings: List<DacSetting>
        get() = when {
            fiio != null -> fiio.settings
            moondrop != null -> FamilySettings.dawn
            gen1 != null -> FamilySettings.dusk
            ktMicro != null -> when (ktMicro) {
                in KtMicroCatalog.jm12Models -> FamilySettings.jm12
                in KtMicroCatalog.ad1Models -> FamilySettings.ad1
                else -> FamilySettings.allegro
            }
            walkplayProfile != null -> WalkPlaySettings.of(walkplayProfile)
            else -> emptyList()
        }

    /** Per-band preamp rules; no target has any beyond its range and auto refusals. */
    val preampRules: PreampRules? get() = null

    /** How the device's preamp follows the bands. */
    interface PreampRules {
        fun devicePreamp(bands: List<Band>, preampDb: Double?): Int
        fun shelfOffset(bands: List<Band>): Double
    }

    /** Why [db] cannot be this device's preamp with [bands], or null. */
    fun preampRefusal(bands: List<Band>, db: Double): String? {
        if (!wholeDb) return null
        val device = ProtocolMicro.devicePreamp(bands, db, caps)
        if (walkplay == DeviceProtocol.EPZ_TP65 && device != 0) return tp65Refusal(device)
        val max = preampMax.toInt()
        return if (device in PREAMP_MIN_DB..max) null else "Preamp $device dB outside $PREAMP_MIN_DB..$max dB range"
    }

    /** Why the auto preamp of [bands] cannot be sent, or null. */
    fun autoRefusal(bands: List<Band>): String? {
        if (!writesPreamp) return null
        val auto = runCatching { Preamp.auto(bands, caps.shelfForm) }.getOrElse {
            return "AUTO preamp: no finite response; cannot send to ${caps.name}"
        }
        if (walkplay == DeviceProtocol.EPZ_TP65 && auto != 0) return tp65Refusal(auto)
        return if (auto >= PREAMP_MIN_DB) null
        else "this EQ needs $auto dB; Contour supports down to $PREAMP_MIN_DB dB for this device. Reduce the combined boosts."
    }

    private fun tp65Refusal(db: Int) =
        "Contour does not write the EPZ TP65 preamp yet, so it stays at 0 dB; this EQ asks for $db dB. " +
            "Reduce the boosts, or set the preamp to 0 dB (boosts may then clip)."

    /** Everything in [profile] this device cannot hold, in the app's own words; empty when it can. */
    fun issues(profile: Profile): List<String> {
        walkplay?.let { return (it.plan(0, profile) as? DevicePlan.Rejected)?.issues.orEmpty() }
        echo?.let { return (ProtocolMicro.plan(profile, it.caps, it.preampMaxDb) as? DevicePlan.Rejected)?.issues.orEmpty() }
        moondrop?.let { return MoondropCodec.planFor(it, profile.bands, profile.effectivePreampDb(ShelfForm.Q)).warnings }
        gen1?.let { return MoondropGen1Codec.issues(it, profile.bands) }
        val bands = profile.bands
        if (bands.size > caps.bands) {
            return listOf(
                if (ktMicro != null) "KT supports ${caps.bands} bands; no truncation"
                else "${bands.size} bands; ${caps.name} accepts ${caps.bands}; no truncation",
            )
        }
        return bands.withIndex().filter { it.value.enabled }.flatMap { (index, band) ->
            val prefix = "Band ${index + 1}: "
            if (band.type !in caps.types) return@flatMap listOf(prefix + "type unsupported")
            val measured = if (Proven.isShelf(band.type) && caps.shelfLimits != null)
                " (a shelf on the ${caps.name} is limited to what was measured)" else ""
            val gain = caps.gainRange(band.type)
            val q = caps.qRange(band.type)
            listOfNotNull(
                (prefix + "freq ${Proven.num(band.freqHz)} Hz outside ${Proven.num(caps.freqMinHz)}-${Proven.num(caps.freqMaxHz)} Hz")
                    .takeUnless { band.freqHz in caps.freqMinHz..caps.freqMaxHz },
                (prefix + "gain ${Proven.num(band.gainDb)} dB outside ${Proven.num(gain.start)}..${Proven.num(gain.endInclusive)} dB$measured")
                    .takeUnless { Proven.isPass(band.type) || band.gainDb in gain },
                (prefix + "Q %.2f outside %.2f-%.2f".format(Locale.ROOT, band.q, q.start, q.endInclusive) + measured)
                    .takeUnless { band.q in q },
            )
        }
    }

    companion object {
        private const val PREAMP_MIN_DB = -30

        private fun walkplay(protocol: DeviceProtocol): DeviceTarget {
            val profile = WalkPlayProfiles.of(protocol)
            return DeviceTarget(profile.caps, walkplay = protocol, walkplayProfile = profile, usbName = protocol.data.usbName)
        }

        private fun kt(model: KtMicroCatalog.Model) = DeviceTarget(model.caps(), ktMicro = model)

        private fun fiio(config: FiioConfig) = DeviceTarget(
            DeviceCapabilities(
                config.productName, config.vendorId, config.productId, config.bands,
                config.gainMinDb, config.gainMaxDb, config.qMin, config.qMax, 20.0, 20_000.0,
                config.typeCodes.keys, false, config.shelfForm,
            ),
            fiio = config,
        )

        @JvmField val MICRO = walkplay(DeviceProtocol.MICRO)
        @JvmField val MAX = walkplay(DeviceProtocol.MAX)
        @JvmField val TRN = walkplay(DeviceProtocol.TRN)
        @JvmField val SPACE_2 = walkplay(DeviceProtocol.SPACE_2)
        @JvmField val EPZ_TP65 = walkplay(DeviceProtocol.EPZ_TP65)

        /** Every known device by the id of its record. */
        @JvmField
        val byRecord: Map<String, DeviceTarget> = linkedMapOf(
            DeviceProtocol.MICRO.data.id to MICRO,
            DeviceProtocol.MAX.data.id to MAX,
            DeviceProtocol.TRN.data.id to TRN,
            DeviceProtocol.SPACE_2.data.id to SPACE_2,
            DeviceProtocol.EPZ_TP65.data.id to EPZ_TP65,
            "moondrop-echo-a" to WalkPlayProfiles.echoA.let {
                DeviceTarget(it.caps, walkplayProfile = it, echo = it, usbName = it.usbName)
            },
            "moondrop-dawn-pro-2" to MoondropCatalog.dawnPro2.let {
                DeviceTarget(
                    DeviceCapabilities(
                        "Moondrop Dawn Pro 2", 13784, 285, 8, -18.0, 12.0, 0.1, 10.0, 20.0, 20_000.0,
                        MoondropCatalog.RECORD_OFFERED_TYPES.filterIsInstance<FilterType>().toSet(), false, ShelfForm.Q,
                        it.shelfQScale, 96_000.0,
                    ),
                    moondrop = it,
                )
            },
            "moondrop-dusk" to MoondropGen1Catalog.duskSp.let {
                DeviceTarget(
                    MoondropGen1Catalog.dusk.let { data ->
                        DeviceCapabilities(
                            "Moondrop DUSK-SP", 13784, 5273, MoondropGen1Catalog.Model.bandCount, data.minGainDb, data.maxGainDb,
                            data.minQ, data.maxQ, data.minFreqHz, data.maxFreqHz, data.types.filterIsInstance<FilterType>().toSet(), false,
                            ShelfForm.SLOPE,
                        )
                    },
                    gen1 = it,
                )
            },
            GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB.recordId to kt(KtMicroCatalog.models.first()),
            GeneratedDevices.JCALLY_JM12_USB.recordId to kt(KtMicroCatalog.jm12Models.first()),
            GeneratedDevices.KIWI_EARS_AD1_USB.recordId to kt(KtMicroCatalog.ad1Models.first()),
            "fiio-ka15" to fiio(FiioCatalog.KA15),
            "fiio-k13-r2r" to fiio(FiioCatalog.K13),
            "fiio-ja11" to fiio(FiioCatalog.JA11),
            "fiio-jiezi" to fiio(FiioCatalog.JIEZI),
            "snowsky-melody" to fiio(FiioCatalog.MELODY),
            "snowsky-tiny-a" to fiio(FiioCatalog.TINY_A),
            "snowsky-retro-nano" to fiio(FiioCatalog.RETRO_NANO),
        )

        /**
         * The device a USB DAC with these ids and product name is, or null. A KT Micro dongle is
         * found by its USB identity, by name where its record matches by name; every other device
         * by its vendor and product id, and its USB name where the record gives one.
         */
        fun recognise(vendorId: Int, productId: Int, productName: String?): DeviceTarget? {
            KtMicroCatalog.usbModels.firstOrNull { (usb, _) -> usb.matches(vendorId, productId, productName) }
                ?.let { (usb, _) -> return byRecord[usb.recordId] }
            return byRecord.values.firstOrNull {
                it.ktMicro == null && it.caps.vendorId == vendorId && it.caps.productId == productId &&
                    (it.usbName == null || it.usbName == productName)
            }
        }

        private fun UsbIdentity.matches(vendorId: Int, productId: Int, productName: String?): Boolean {
            val named = productName != null && (productName == this.productName || productName in nameAliases)
            if (vendorId != this.vendorId.toInt()) return false
            return if (matchByName) named else productId == this.productId.code && (this.productName == null || named)
        }
    }
}
