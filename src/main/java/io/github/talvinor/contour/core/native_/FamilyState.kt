/*
 * Each implementation wraps one read of a connected unit and answers for its own family: which
 * settings it plays, whether it holds or matches a Profile, how its bands open as an ImportedEq,
 * and a text for the log. Holding and matching work by turning the profile into the family's
 * native values and comparing them field by field with the live bands. Most of those checks run
 * inside runCatching, so a planning or compile failure reads as false rather than throwing. Import
 * throws with a readable message wherever a live band cannot become a Band.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.WalkPlay.DeviceBand
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.ProtocolMicro
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * What one read of the connected unit found. Each family of unit answers for itself.
 */
sealed interface FamilyState {
    /** The settings the unit was caught playing. */
    fun readings(): List<SettingReading>
    /** Is this the state the graph plays? Each family answers in its own terms. */
    fun matches(profile: Profile): Boolean
    /** Whether the unit holds the profile's bands, as far as Contour can read them. */
    fun holds(profile: Profile): Boolean
    /** The EQ the unit holds; throws where Contour cannot say what it means. */
    fun importExact(): ImportedEq?
    /** Plain language for the log: what was found. */
    fun describe(): String
    /** False where Contour can show and read but refuses to hand up bands it cannot act on. */
    val importable: Boolean get() = true
    /** The preamp the unit plays, where Contour knows it. */
    val preampDb: Double? get() = null
    /** The active slot or preset index. */
    val slot: Int

    /**
     * KtMicro family: the model's catalog data decides which filter types and global-gain steps
     * count. The optional register read feeds only the readings and the log text.
     */
    data class Allegro(
        val model: KtMicroCatalog.Model,
        val snapshot: KtMicroCodec.Snapshot,
        val globalGain: KtMicroCodec.RegisterValue?,
    ) : FamilyState {
        /**
         * Reports slot 0 whatever the snapshot holds.
         */
        override val slot: Int get() = 0

        // eqControl 3 means EQ on.
        override fun readings(): List<SettingReading> = buildList {
            // Any eqControl other than 3 reads as 0, so the switch reading is strictly on or off.
            add(SettingReading("eq-switch", if (snapshot.eqControl == 3) 1 else 0))
            // The gain reading is added only when the model lists user steps and the register's
            // first byte is one of them. A missing register, an empty value or an unlisted byte
            // drops the reading.
            model.data.globalGainUserSteps?.let { steps ->
                globalGain?.value?.firstOrNull()?.takeIf { it in steps }?.let { add(SettingReading("global-gain", it)) }
            }
        }
        /**
         * Matching is holding plus the EQ switch being on, so a unit with identical bands but EQ
         * off does not match.
         */
        override fun matches(profile: Profile): Boolean = snapshot.eqControl == 3 && holds(profile)
        /**
         * Any exception from compile ends as false through getOrDefault.
         */
        override fun holds(profile: Profile): Boolean = runCatching {
            // The preamp is left out of the comparison.
            val plan = KtMicroCodec.compile(profile.copy(preampDb = 0.0), snapshot, snapshot.eqControl == 3)
            // Every compiled layout node must find its live band by index; live bands the layout
            // does not name are not checked.
            plan.layoutNodes.all { node ->
                val live = snapshot.bands.singleOrNull { it.index == node.index }
                // Two bands at zero gain count as equal whatever their type, frequency or Q.
                // Otherwise all four native fields must agree exactly.
                live != null && (node.gainTenths == 0 && live.gainTenths == 0 ||
                    node.nativeType == live.nativeType && node.storedFrequencyHz == live.storedFrequencyHz &&
                    node.qMilli == live.qMilli && node.gainTenths == live.gainTenths)
            }
        }.getOrDefault(false)

        /**
         * Turns the live chain into Bands, trimming trailing neutral bands. It throws through
         * require when a kept band's type is not one the model lists.
         */
        override fun importExact(): ImportedEq? {
            val chain = snapshot.bands
            // The last band that is not neutral; at least the first band is kept.
            val used = chain.indexOfLast {
                // A type-0 band counts as neutral only at 0 gain, stored 100 Hz and Q 1000 milli;
                // any other type is neutral at zero gain alone.
                if (it.nativeType == 0) it.gainTenths != 0 || it.storedFrequencyHz != 100 || it.qMilli != 1000
                else it.gainTenths != 0
            }
            val bands = mutableListOf<Band>()
            // indexOfLast gives -1 when every band is neutral, and max(0, -1) + 1 keeps one band.
            // With three bands and the last non-neutral at index 1, two are taken.
            for (live in chain.take(max(0, used) + 1)) {
                // A native code that KtMicroCodec cannot name gives null, which fails the require
                // below.
                val t = KtMicroCodec.type(live.nativeType)
                require(t in model.data.types) {
                    // The message separates a known non-peak type from an unknown one, and names
                    // the model's writable types.
                    if (t != null && t != FilterType.PEAK) {
                        "Band ${live.index + 1}: the DAC holds a shelf; Contour writes " +
                            (if (model.data.types.size == 1) "PEAK bands to the ${model.productName} only"
                            else "only ${model.data.types.joinToString { it.name }} to the ${model.productName}")
                    } else {
                        "Band ${live.index + 1}: the DAC holds a type Contour does not write to the ${model.productName}"
                    }
                }
                // The stored frequency is scaled by 48000/24000, so stored 500 opens as 1000 Hz;
                // gain -35 tenths opens as -3.5 dB and Q 707 milli as 0.707. Each band opens
                // enabled.
                bands += Band(
                    id = "dac${live.index}",
                    type = t!!,
                    freqHz = live.storedFrequencyHz * 48000.0 / 24000.0,
                    gainDb = live.gainTenths / 10.0,
                    q = live.qMilli / 1000.0,
                    enabled = true,
                )
            }
            // No preamp is read for this family, so it opens at 0.0 dB.
            return ImportedEq(bands, 0.0)
        }

        /**
         * Two text lines of settings, then one line per live band in native units.
         */
        override fun describe(): String = buildString {
            append("${model.productName}: EQ ${if (snapshot.eqControl == 3) "ON" else "OFF"}; ")
            append(snapshot.digitalGain?.let {
                // A null right channel marks a single-DAC unit.
                if (it.rightDb == null) "digital DAC gain ${it.leftDb} dB (single DAC; read-only)"
                else "digital DAC gain L ${it.leftDb} dB / R ${it.rightDb} dB (read-only)"
            } ?: "digital DAC gain unknown")
            if (model.data.globalGainUserSteps != null) {
                append("; Global Gain register 0x3B ")
                // Register bytes print as two-digit uppercase hex with Locale.ROOT, so the output
                // does not vary with the device locale.
                append(globalGain?.value?.joinToString(" ") { byte -> "%02X".format(Locale.ROOT, byte) } ?: "not read")
                append(" (raw)")
            }
            append('\n')
            append(snapshot.bands.joinToString("\n") { band ->
                val disabled =            if (band.enabled) "" else " (bypass)"
                "Band ${band.index + 1}: ${KtMicroCodec.type(band.nativeType)?.name ?: band.nativeType.toString()} " +
                    "${band.storedFrequencyHz} Hz ${band.qMilli / 1000.0} Q ${band.gainTenths / 10.0} dB$disabled"
            })
        }
    }

    /**
     * Moondrop family with EQ indexes. Import, holding and matching all depend on the active index
     * being one Contour writes.
     */
    data class Dawn(
        val model: MoondropCatalog.Model,
        val snapshot: MoondropCodec.Snapshot,
    ) : FamilyState {
        /**
         * Gains are reported in tenths of a dB, rounded: a global gain of -3.0 dB reads as -30.
         */
        override fun readings(): List<SettingReading> = buildList {
            add(SettingReading("eq-index", snapshot.activeIndex.toInt()))
            add(SettingReading("global-gain", (snapshot.globalGain.db * 10).roundToInt()))
            // The pre-gain reading appears only when the snapshot read it.
            snapshot.preGain?.let { add(SettingReading("pre-gain", (it.db * 10).roundToInt())) }
        }
        /** Whether the unit plays one of the EQ indexes Contour writes. */
        val onWritableBank: Boolean
            get() = snapshot.activeIndex.toInt() in snapshot.model.writableIndexes
        override val importable: Boolean get() = onWritableBank
                            /**
                             * Null when pre gain was not read.
                             */
                            override val preampDb: Double? get() = snapshot.preGain?.db
        override val slot: Int get() = snapshot.activeIndex.toInt()

        override fun importExact(): ImportedEq? {
            // Refuses, naming the sorted writable indexes, when the unit plays an index Contour
            // does not write.
            if (!onWritableBank) {
                throw IllegalArgumentException(
                    "DAWN PRO2 is on EQ index ${snapshot.activeIndex}, not one of Contour's banks (" +
                                                            "${model.writableIndexes.sorted().joinToString(", ")}): nothing to open"
                )
            }
            // Trailing neutral bands are left out; at least the first band is kept.
            val chain = snapshot.bands.sortedBy { it.index }
            // Type-0 bands always count as neutral here. Any other band counts as used when a
            // single field differs from the codec's neutral band for its index.
            val used = chain.indexOfLast { f ->
                f.nativeType != 0 && MoondropCodec.neutralBand(f.index).let { neutral ->
                    f.nativeType != neutral.nativeType || f.frequencyHz != neutral.frequencyHz ||
                        f.qQ8 != neutral.qQ8 || f.gainQ8 != neutral.gainQ8
                }
            }
            // Bands are built in index order, so ids and positions follow the unit's order.
            val bands = buildList {
                for (f in chain.take(max(0, used) + 1)) {
                    // Q is stored as Q8: 256 opens as 1.0, and 179 as about 0.699.
                    val q = f.qQ8 / 256.0
                    val type = MoondropCatalog.TYPES[f.nativeType]
                    // A type 0 or unknown code does not throw. The band is clamped so 25000 Hz
                    // opens at 20000 Hz and Q 12 opens at 10.
                    if (f.nativeType == 0 || type == null) {
                        // A stopped or unknown filter opens as a disabled neutral peak.
                        add(Band(
                            id = "dac${f.index}", type = FilterType.PEAK,
                            freqHz = f.frequencyHz.toDouble().coerceIn(20.0, 20000.0),
                            gainDb = 0.0, q = q.coerceIn(0.1, 10.0), enabled = false,
                        ))
                        continue
                    }
                    // A pass filter carrying any gain throws instead of opening.
                    require(!Proven.isPass(type) || f.gainQ8 == 0) {
                        "Band ${f.index + 1}: ${type.name.replace('_', ' ')} has gain ${f.gainQ8 / 256.0} dB on the DAC; Contour keeps pass filters at 0 dB"
                    }
                    // Gain is Q8 too, so -768 opens as -3.0 dB. A shelf's Q is divided by the
                    // model's shelfQScale.
                    add(Band(
                            id = "dac${f.index}",
                            type = type, freqHz = f.frequencyHz.toDouble(),
                            gainDb = if (Proven.isPass(type)) 0.0 else f.gainQ8 / 256.0,
                            q = q / if (Proven.isShelf(type)) model.shelfQScale else 1.0, enabled = true,
                        ))
                }
            }
            // A Pre Gain outside -128..0 dB opens as no preamp.
            val preamp = snapshot.preGain?.db?.takeIf { it <= 0.0 && it >= -128.0 }
            // The preamp is null when pre gain was not read or fell outside the range.
            return ImportedEq(bands, preamp)
        }
        /**
         * Matching needs a clean plan, no band mismatches and an exact pre gain. Pre gain is
         * compared as raw Q8, so -3.5 dB must read back as -896.
         */
        override fun matches(profile: Profile): Boolean = runCatching {
            // Returns from matches before planning; runCatching is inline, so the return leaves
            // the function.
            if (!onWritableBank) return false
            val plan = MoondropCodec.planFor(model, profile.bands, profile.effectivePreampDb(ShelfForm.Q))
            val preGain = snapshot.preGain
            plan.warnings.isEmpty() && MoondropCodec.matches(plan.writes, snapshot.activeIndex.toInt(), snapshot.bands).isEmpty() &&
                preGain != null && preGain.rawQ8 == WalkPlay.jsRound(profile.effectivePreampDb(ShelfForm.Q) * 256.0).toInt()
        }.getOrDefault(false)

        /**
         * Like matches but without the pre-gain check, comparing each planned write with its live
         * band.
         */
        override fun holds(profile: Profile): Boolean = runCatching {
            if (!onWritableBank) return false
            val plan = MoondropCodec.planFor(model, profile.bands, profile.effectivePreampDb(ShelfForm.Q))
            plan.warnings.isEmpty() && plan.writes.all { write ->
                val actual = snapshot.bands.singleOrNull { it.index == write.index } ?: return false
                // Type 0, or type 2 at 0 gain, plays nothing.
                val active = write.nativeType != 0 &&
                    (write.nativeType != 2 || write.gainQ8 != 0)
                val actualActive = actual.nativeType != 0 &&
                    (actual.nativeType != 2 || actual.gainQ8 != 0)
                // When both sides are inactive they count as equal whatever their fields. If
                // either plays, type, frequency, Q and gain must all agree.
                !(active || actualActive) || write.nativeType == actual.nativeType &&
                    write.frequencyHz == actual.frequencyHz && write.qQ8 == actual.qQ8 && write.gainQ8 == actual.gainQ8
            }
        }.getOrDefault(false)

        /**
         * Header with the active index and whether Contour writes it, gains, then one line per
         * band in native units.
         */
        override fun describe(): String = buildString {
            append("DAWN PRO2: EQ index ${snapshot.activeIndex}")
            append(if (onWritableBank) " (Contour's bank)" else " (the unit's own; Contour writes index ${model.writableIndexes.sorted().joinToString(" or ")})")
            append('\n')
            append("global gain ${snapshot.globalGain.db} dB; PRE GAIN ${snapshot.preGain?.let { "${it.db} dB" } ?: "not read"}\n")
            append(snapshot.bands.joinToString("\n") { band ->
                val type = MoondropCatalog.TYPES[band.nativeType]?.name ?: band.nativeType.toString()
                // Bypass is marked under the same inactive rule holds uses.
                val disabled = if (band.nativeType == 0
                    || band.nativeType == 2 && band.gainQ8 == 0) " (bypass)" else ""
                "Band ${band.index + 1}: $type ${band.frequencyHz} Hz ${band.qQ8 / 256.0} Q ${band.gainQ8 / 256.0} dB$disabled"
            })
        }
    }

    /**
     * WalkPlay family; every write-side answer is gated on Proven.on(true).
     */
    data class EchoA(
        val profile: WalkPlayProfile,
        val snapshot: WalkPlaySnapshot,
    ) : FamilyState {
        /**
         * No settings are reported for this family.
         */
        override fun readings(): List<SettingReading> = emptyList()
        /**
         * Each band is cast to DeviceBand, so a band of another kind throws here. The list is
         * rebuilt on every access.
         */
        val registers get() = snapshot.bands.map { (it as DeviceBand).registers }

        override fun matches(profile: Profile): Boolean {
            // Without the gate the state never matches.
            if (!Proven.on(true)) return false
            // this.profile is the wrapped WalkPlayProfile, whose caps shape the plan; the bare
            // profile is the argument.
            val plan = ProtocolMicro.plan(profile, this.profile.caps)
            // Only a Ready plan can match; ProtocolMicro then checks the preamp and registers
            // together.
            return plan is DevicePlan.Ready && ProtocolMicro.matches(snapshot.preampDb, plan, registers)
        }

        override fun holds(profile: Profile): Boolean {
            if (!Proven.on(true)) return false
            val plan = ProtocolMicro.plan(profile, this.profile.caps)
            // Plan bands are compared with live registers by position. getOrNull makes a shorter
            // live list fail, while extra live bands are not checked.
            return plan is DevicePlan.Ready && plan.bands.indices.all { index ->
                plan.bands[index].registers() == registers.getOrNull(index)
            }
        }

        override fun importExact(): ImportedEq? {
            // check throws with the message when the gate is off.
            check(Proven.on(true)) { "${profile.name} is read only in Contour 1.6" }
            // A rejected import throws with its issues joined by "; ".
            return when (val r = ProtocolMicro.importExact(snapshot.bands, snapshot.preampDb, profile.caps)) {
                is DacImport.Ready -> r.eq
                is DacImport.Rejected -> error(r.issues.joinToString("; "))
            }
        }

        /**
         * Header with write state, firmware, slot and preamp, then one line per band; unnamed type
         * codes print as numbers.
         */
        override fun describe(): String =
            "${profile.name}: ${if (Proven.on(true)) "write enabled" else "READ ONLY"}\n" +
            "firmware ${snapshot.firmware}, slot ${snapshot.slot}, preamp ${snapshot.preampDb} dB\n" +
            snapshot.bands.joinToString("\n") { band ->
                "${ProtocolMicro.type(band.registers.typeCode)?.name ?: band.registers.typeCode.toString()} " +
                    "${band.freqHz} Hz ${band.gainDb} dB Q ${band.q}"
            }

        /**
         * Import follows the same gate as matching.
         */
        override val importable: Boolean get() = Proven.on(true)
        override val preampDb: Double get() = snapshot.preampDb.toDouble()
        override val slot: Int get() = snapshot.slot
    }

    /**
     * Moondrop first-generation family with presets. Only Custom reports live bands; other presets
     * are answered from the catalog's tables.
     */
    data class Dusk(
        val model: MoondropGen1Catalog.Model,
        val snapshot: MoondropGen1Codec.Snapshot,
    ) : FamilyState {
        // Preset 0 is Custom.
        val onCustom: Boolean get() = snapshot.activeIndex == 0
        /**
         * Always null: no preamp is read for this family.
         */
        override val preampDb: Double? get() = null

        /** The preset's table from the catalog; null on Custom or where the catalog lists no bands for the preset. */
        val presetBands: List<Band>? get() = snapshot.activeIndex
            .takeUnless { onCustom }
            ?.let { MoondropGen1Catalog.dusk.presetBands[it] }
            ?.mapIndexed { i, band ->
                Band("preset${snapshot.activeIndex}-${i + 1}", FilterType.PEAK, band.freqHz, band.gainDb, band.q, enabled = true)
            }

        /** Imports when it holds an EQ, not only on Custom. */
        override val importable: Boolean get() = onCustom || presetBands != null

        /**
         * Holding and matching are the same test here.
         */
        override fun matches(profile: Profile): Boolean = holds(profile)

        /**
         * On Custom the profile must raise no issues and its plan must show no mismatches against
         * the live bands. On a preset it must equal that preset's table; a preset with no table
         * never holds.
         */
        override fun holds(profile: Profile): Boolean = runCatching {
            if (onCustom) {
                MoondropGen1Codec.issues(model, profile.bands).isEmpty() &&
                    MoondropGen1Codec.mismatches(MoondropGen1Codec.plan(model, profile.bands), snapshot.activeIndex, snapshot.bands).isEmpty()
            } else presetBands?.let { samePreset(it, profile.bands) } == true
        }.getOrDefault(false)

        /** Whether [bands] play [preset]: the same enabled bands in order, whatever their ids. */
        private fun samePreset(preset: List<Band>, bands: List<Band>): Boolean =
            bands.filter { it.enabled }.map { it.copy(id = "") } == preset.map { it.copy(id = "") }

        /**
         * The preset table wins when there is one; ids are renumbered from dac0.
         */
        override fun importExact(): ImportedEq? = when {
            presetBands != null -> ImportedEq(presetBands!!.mapIndexed { i, b -> b.copy(id = "dac$i") }, 0.0)
            // A preset with no table has nothing to open, so this throws.
            !onCustom -> throw IllegalArgumentException("DUSK-SP plays its ${MoondropGen1Catalog.Model.presetName(snapshot.activeIndex)} preset, which the record lists no bands for, so nothing is opened")
            else -> {
                // Trailing neutral bands are left out; at least the first band is kept.
                val bands = snapshot.bands
                    .sortedBy { it.index }
                    .let { live -> live.take(max(0, live.indexOfLast { MoondropGen1Codec.meta(MoondropGen1Codec.neutralBand(model, it.index - 1)) != MoondropGen1Codec.Meta(it.freqHz, it.qRaw, it.nativeType, it.gainDb) }) + 1) }
                    .map { f ->
                        val type = MoondropGen1Codec.TYPES[f.nativeType]
                            ?: throw IllegalArgumentException("Band ${f.index}: the cable holds filter type ${f.nativeType}, which Contour does not write")
                        // Live indexes are one-based here: index 1 opens as dac0, and the neutral
                        // check above looks up index - 1. Q is raw Q8, so 512 opens as 2.0.
                        Band("dac${f.index - 1}", type, f.freqHz.toDouble(), f.gainDb.toDouble(), f.qRaw / 256.0, enabled = true)
                    }
                // Opens with no preamp.
                ImportedEq(bands, 0.0)
            }
        }

        /**
         * Header with preset number and name, then the table or the live bands.
         */
        override fun describe(): String = buildString {
            append("DUSK-SP: preset ${snapshot.activeIndex} (${MoondropGen1Catalog.Model.presetName(snapshot.activeIndex)})")
            // Off Custom the text warns that the listed bands come from the table.
            if (!onCustom) append("; the bands below are the preset's table, the cable cannot report what plays")
            append('\n')
            // Prefers the preset table, else the live bands. Types print as their first two
            // letters, with "--" for an unknown code, and Q prints to three decimals with
            // Locale.ROOT.
            append((presetBands?.mapIndexed { i, b -> "${i + 1}  ${b.type.name.take(2)} ${b.freqHz} Hz ${b.gainDb} dB Q ${"%.3f".format(Locale.ROOT, b.q)}" }
                ?: snapshot.bands.map { "${it.index}  ${MoondropGen1Codec.TYPES[it.nativeType]?.name?.take(2) ?: "--"} ${it.freqHz} Hz ${it.gainDb} dB Q ${"%.3f".format(Locale.ROOT, it.qRaw / 256.0)}" })
                .joinToString("\n"))
        }
        /**
         * The only reading is the preset index.
         */
        override fun readings(): List<SettingReading> = listOf(SettingReading("preset", snapshot.activeIndex))
        override val slot: Int get() = snapshot.activeIndex
    }
}
