/*
 * Builds a catalog of KT-based USB devices from generated device records. For each record it
 * derives a register map with one register pair per band, then creates one Model per product name
 * and alias, and all of those models share that map. Each Model looks up its record by name
 * through dataByProductName and turns it into DeviceCapabilities, with frequency limits scaled by
 * the stream-to-design rate ratio. Declaration order matters: allModels is initialized before the
 * size check in dataByProductName reads it.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.KtMicroData
import io.github.talvinor.contour.core.devices.UsbIdentity

object KtMicroCatalog {

    data class RegisterPair(val gainFrequency: Int, val qType: Int)

    data class RegisterMap(
        val name: String,
        val bands: List<RegisterPair>,
        val enableRegister: Byte,
        val writeAck: Byte,
        val digitalGainRegister: Byte,
    )

    data class Model(
        val productName: String,
        val productIds: Set<Int>,
        val registers: RegisterMap,
        val reconnectAfterSave: Boolean,
        val hardwareVerified: Boolean = true,
    ) {
        /**
         * The minimum frequency is scaled by assumedStreamHz / designRateHz, so a freqMinHz of 20
         * at 48000 / 24000 gives 40.0 Hz.
         */
        fun caps(): DeviceCapabilities = data.let { d ->
            DeviceCapabilities(
                d.name,
                d.vendorId.toInt(),
                d.productId.toInt(),
                bandCount,
                d.gainMinDb,
                d.gainMaxDb,
                d.qMin,
                d.qMax,
                d.freqMinHz * d.assumedStreamHz / d.designRateHz,
                maxFrequencyHz,
                d.types,
                false,
                d.shelfForm,
                d.shelfQScale,
                shelfLimits = d.shelfLimits,
            )
        }

        /**
         * Derived from the register map, so it always equals the record's bands value used to
         * build that map.
         */
        val bandCount: Int get() = registers.bands.size
        /**
         * getValue throws if the name is absent, but every Model name comes from the same
         * product-name-plus-aliases lists that fill this map.
         */
        val data: KtMicroData get() = KtMicroCatalog.dataByProductName.getValue(productName)
        /**
         * The record's maximum, or its scaled value where that is lower.
         */
        val maxFrequencyHz: Double get() = minOf(data.freqMaxHz, data.freqMaxHz * data.assumedStreamHz / data.designRateHz)
    }

    /**
     * Pairs each USB identity with its device record.
     */
    internal val usbModels: List<Pair<UsbIdentity, KtMicroData>> = listOf(
        GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB to GeneratedDevices.KIWI_EARS_ALLEGRO_MINI,
        GeneratedDevices.JCALLY_JM12_USB to GeneratedDevices.JCALLY_JM12,
        GeneratedDevices.KIWI_EARS_AD1_USB to GeneratedDevices.KIWI_EARS_AD1,
    )

    private val allegroMini = registerMap(
        name = "KT_0211L",
        data = GeneratedDevices.KIWI_EARS_ALLEGRO_MINI,
    )
    private val jm12 = registerMap(
        name = "KT02H20",
        data = GeneratedDevices.JCALLY_JM12,
    )
    private val ad1 = registerMap(
        name = "AD1",
        data = GeneratedDevices.KIWI_EARS_AD1,
    )

    @JvmField
    val models: List<Model> = modelsOf(GeneratedDevices.KIWI_EARS_ALLEGRO_MINI, allegroMini)

    @JvmField
    val jm12Models: List<Model> = modelsOf(GeneratedDevices.JCALLY_JM12, jm12)

    @JvmField
    val ad1Models: List<Model> = modelsOf(GeneratedDevices.KIWI_EARS_AD1, ad1)

    val allModels: List<Model> = models + jm12Models + ad1Models

    /**
     * toMap keeps the last entry for a repeated name, which shrinks the map. The require catches
     * this because allModels holds exactly one Model per name.
     */
    val dataByProductName: Map<String, KtMicroData> = listOf(
        GeneratedDevices.KIWI_EARS_ALLEGRO_MINI,
        GeneratedDevices.JCALLY_JM12,
        GeneratedDevices.KIWI_EARS_AD1,
    ).flatMap { data ->
        (listOf(data.productName) + data.nameAliases).map { name -> name to data }
    }.toMap().also { byName ->
        require(byName.size == allModels.size) { "two KT models share a USB product name" }
    }

    /**
     * All of a record's names get the same single product id and the same shared register map. A
     * null reconnectAfterSave in the record becomes true.
     */
    fun modelsOf(data: KtMicroData, registers: RegisterMap): List<Model> =
        (listOf(data.productName) + data.nameAliases).map { name ->
            Model(
                productName = name,
                productIds = setOf(data.productId.toInt()),
                registers = registers,
                reconnectAfterSave = data.reconnectAfterSave ?: true,
            )
        }

    // Each band uses two consecutive registers: gain/frequency, then Q/type.
    fun registerMap(name: String, data: KtMicroData): RegisterMap =
        RegisterMap(
            name = name,
            bands = List(data.bands.toInt()) { band ->
                val base = data.bandRegisterBase + band * 2
                // With a bandRegisterBase of 10, band 2 gets base 14 and the pair (14, 15).
                RegisterPair(gainFrequency = base, qType = base + 1)
            },
            enableRegister = data.enableRegister,
            writeAck = data.writeAck,
            digitalGainRegister = data.digitalGainRegister,
        )
}
