package io.github.talvinor.contour.core.devices

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.core.native_.DacSettings
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.SettingPlacement

/**
 * The device records: the five WalkPlay dialects, the Echo-A, the Dawn Pro 2, the Dusk, the KT
 * Micro dongles with their USB identities, and the FiiO and SnowSky configs.
 */
object GeneratedDevices {
    private val WALKPLAY_TYPES = setOf(FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF)

    /** The factory flat of an 8-band WalkPlay unit, as WalkPlayReset.PURE_HZ lists it. */
    private val WALKPLAY_FLAT = listOf(50.0, 200.0, 500.0, 1000.0, 2500.0, 5000.0, 10000.0, 15000.0)

    private fun walkPlay(id: String, name: String, productId: Int, schemeNo: Int) = WalkPlayData(
        id = id,
        name = name,
        productId = productId.toChar(),
        usbName = null,
        schemeNo = schemeNo.toByte(),
        bandLen = 37,
        bands = 8,
        gainMinDb = -10.0,
        gainMaxDb = 10.0,
        types = WALKPLAY_TYPES,
        shelfQScale = 1.0,
        shelfForm = ShelfForm.SLOPE,
        coefficientRateHz = 93_750.0,
        factoryFlat = WALKPLAY_FLAT,
        readBoundsHz = null,
        readBoundsDb = null,
    )

    @JvmField val PROTOCOL_MICRO = walkPlay("protocol-micro", "Protocol Micro", 0x0001, 11)
    @JvmField val CRINEAR_PROTOCOL_MAX = walkPlay("crinear-protocol-max", "CrinEar Protocol Max", 0x0002, 16)
    @JvmField val TRN_BLACK_PEARL = walkPlay("trn-black-pearl", "TRN Black Pearl", 0x0003, 16)
    @JvmField val TANCHJIM_SPACE_2 = walkPlay("tanchjim-space-2", "Tanchjim Space II", 0x0004, 16)
    @JvmField val EPZ_TP65 = walkPlay("epz-tp65", "EPZ TP65", 0x0005, 11)

    @JvmField val MOONDROP_ECHO_A = ReadOnlyWalkPlayData(WALKPLAY_TYPES)

    /** Native type codes as WalkPlay numbers them; the Dawn writes its EQ index 7. */
    @JvmField val MOONDROP_DAWN_PRO_2 = MoondropData(
        setOf(7),
        setOf(FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF, FilterType.LOW_PASS, FilterType.HIGH_PASS),
        mapOf(
            1 to FilterType.LOW_SHELF,
            2 to FilterType.PEAK,
            3 to FilterType.HIGH_SHELF,
            4 to FilterType.LOW_PASS,
            5 to FilterType.HIGH_PASS,
        ),
        1.0,
    )

    /** Preset 0 is the Custom EQ the app writes; presets 1..5 are the unit's own. */
    @JvmField val MOONDROP_DUSK = MoondropGen1Data(
        WALKPLAY_TYPES,
        mapOf(0 to "Custom", 1 to "Preset 1", 2 to "Preset 2", 3 to "Preset 3", 4 to "Preset 4", 5 to "Preset 5"),
        listOf(62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000),
        emptyMap<Int, List<Gen1PresetBand>>(),
    )

    @JvmField val KIWI_EARS_ALLEGRO_MINI = KtMicroData(
        nameAliases = emptyList(),
        types = setOf(FilterType.PEAK),
        globalGainUserSteps = 1..15,
    )

    private fun ktMicro(name: String) = KIWI_EARS_ALLEGRO_MINI.copy(
        name = name,
        productId = 0,
        productName = name,
    )

    @JvmField val JCALLY_JM12 = ktMicro("JCally JM12")
    @JvmField val KIWI_EARS_AD1 = ktMicro("Kiwi Ears AD1")

    private fun usb(recordId: String, data: KtMicroData) = UsbIdentity(
        recordId = recordId,
        name = data.name,
        vendorId = data.vendorId,
        productId = data.productId.toInt().toChar(),
        productName = data.productName,
        // Without a product id of their own these are told apart by their USB product name.
        matchByName = data.productId.toInt() == 0,
        nameAliases = data.nameAliases,
        recognition = if (data.productId.toInt() == 0) Recognition.FIND_DEVICE else Recognition.FIND,
    )

    internal val KIWI_EARS_ALLEGRO_MINI_USB = usb("kiwi-ears-allegro-mini", KIWI_EARS_ALLEGRO_MINI)
    internal val JCALLY_JM12_USB = usb("jcally-jm12", JCALLY_JM12)
    internal val KIWI_EARS_AD1_USB = usb("kiwi-ears-ad1", KIWI_EARS_AD1)

    private val FIIO_TYPE_CODES = mapOf(FilterType.PEAK to 0x00, FilterType.LOW_SHELF to 0x01, FilterType.HIGH_SHELF to 0x02)

    /** The sound and device settings every FiiO config places; none is verified for writing. */
    private val FIIO_SETTINGS = DacSettings.forModel(
        listOf("volume", "volume-steps", "balance", "filter", "gain", "output", "dre").map {
            SettingPlacement(it, "SOUND", 0, false, false)
        } + listOf("mic", "light", "uac").map {
            SettingPlacement(it, "DEVICE", 0, false, it == "uac")
        },
    )

    /** The USER slots a FiiO keeps its own EQs and names in, after its stock presets 0-6 (240 is Close EQ). */
    private val FIIO_USER_SLOTS = mapOf(7 to "USER 1", 8 to "USER 2", 9 to "USER 3")

    private fun fiio(
        productName: String,
        productId: Int,
        typeCodes: Map<FilterType, Int> = FIIO_TYPE_CODES,
        snowsky: Boolean = false,
    ) = FiioConfig(
        productName = productName,
        shortName = null,
        vendorId = 10610,
        productId = productId,
        reportId = 1,
        typeCodes = typeCodes,
        userSlots = FIIO_USER_SLOTS.keys,
        slotLabels = FIIO_USER_SLOTS,
        userSlotNames = true,
        settings = FIIO_SETTINGS,
        probeGapMs = null,
        writeGapMs = 100,
        snowskyExchange = snowsky,
        disconnectOnSave = false,
        shelfForm = ShelfForm.Q,
        bands = 10,
        gainMinDb = -12.0,
        gainMaxDb = 12.0,
        qMin = 0.1,
        qMax = 10.0,
    )

    /** The KA15's ids are those of its capture (FiioCaptureIdentity). */
    @JvmField val FIIO_KA15 = fiio("FIIO KA15", 260)
    @JvmField val FIIO_K13_R2R = fiio("FIIO K13 R2R", 0x0001)
    /** The JA11 also offers low- and high-pass, with the codes SnowSkyMelody gives them. */
    @JvmField val FIIO_JA11 = fiio(
        "FIIO JA11", 0x0002,
        FIIO_TYPE_CODES + mapOf(FilterType.LOW_PASS to 0x04, FilterType.HIGH_PASS to 0x05),
    )
    @JvmField val FIIO_JIEZI = fiio("FIIO JIEZI", 0x0003)
    @JvmField val SNOWSKY_MELODY = fiio("SNOWSKY MELODY", 0x0004, snowsky = true)
    @JvmField val SNOWSKY_TINY_A = fiio("SNOWSKY TINY A", 0x0005, snowsky = true)
    @JvmField val SNOWSKY_RETRO_NANO = fiio("SNOWSKY RETRO NANO", 0x0006, snowsky = true)
}
