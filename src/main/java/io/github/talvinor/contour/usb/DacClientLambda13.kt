/*
 * Runs the one-argument callbacks that DacClient and the screens hand out: each instance keeps up
 * to six captured values in slot0 to slot5 plus a classId, and invoke casts the slots back to the
 * types that id expects and runs the matching body. Ids 0 and 4 to 6, and any id that falls to the
 * final branch (such as the 7 set by the WalkPlay constructor), take a HidTransport and write an
 * EQ profile to a DAC. Each returns a WriteResult that is either checked against a readback or
 * carries a PendingSave to be checked after the DAC comes back. Id 2 fills a LazyListScope with an
 * about/licence list, and id 3 imports a picked Uri on a coroutine. The secondary constructors fix
 * the slot order and id for the write bodies.
 */
package io.github.talvinor.contour.usb

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.KtMicroSession
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.core.native_.MoondropGen1Codec
import io.github.talvinor.contour.core.native_.MoondropGen1Session
import io.github.talvinor.contour.core.native_.MoondropSession
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.emoji2.text.MetadataRepo

// Callbacks for DacClient and the screens; classId picks the body that runs.
class DacClientLambda13(
    private val slot0: kotlin.Any?,
    private val slot1: kotlin.Any?,
    private val slot2: kotlin.Any?,
    private val slot3: kotlin.Any?,
    private val slot4: kotlin.Any?,
    private val slot5: kotlin.Any?,
    private val classId: kotlin.Byte,
) : kotlin.Function1<Any?, Any?> {

    /**
     * Puts the arguments into the slot order that body 4 casts back (model, target, client,
     * handle, profile, onProgress), so parameter order here does not have to match slot order.
     */
    constructor(
        model: KtMicroCatalog.Model,
        onProgress: ((String) -> Unit)?,
        handle: DacHandle,
        target: DeviceTarget,
        profile: Profile,
        client: DacClient,
    ) : this(model, target, client, handle, profile, onProgress, 4)

    /**
     * Slot order for body 5; the Moondrop plan takes slot4, where the other write bodies keep a
     * Profile.
     */
    constructor(
        model: MoondropCatalog.Model,
        plan: MoondropCodec.Plan,
        onProgress: ((String) -> Unit)?,
        handle: DacHandle,
        target: DeviceTarget,
        client: DacClient,
    ) : this(model, target, client, handle, plan, onProgress, 5)

    /**
     * Slot order for body 6; client and handle are swapped in the parameter list but stored as
     * slot2 and slot3 like the others.
     */
    constructor(
        model: MoondropGen1Catalog.Model,
        onProgress: ((String) -> Unit)?,
        client: DacClient,
        handle: DacHandle,
        target: DeviceTarget,
        profile: Profile,
    ) : this(model, target, client, handle, profile, onProgress, 6)

    /**
     * Slot order and id 7 for the WalkPlay body, which is reached through the else branch.
     */
    constructor(
        walkPlay: WalkPlayProfile,
        handle: DacHandle,
        profile: Profile,
        onProgress: ((String) -> Unit)?,
        target: DeviceTarget,
        client: DacClient,
    ) : this(walkPlay, target, client, handle, profile, onProgress, 7)

    /**
     * Slots are cast by position in each branch, so a value stored in the wrong slot fails with
     * ClassCastException only when the callback is invoked, not when it is built.
     */
    override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        0 -> {
            // A null slot is logged as the target's destinationSlot but is passed to write as
            // null.
            val slot = slot0 as kotlin.Int?
            val target = slot1 as DeviceTarget
            val client = slot2 as DacClient
            val handle = slot3 as DacHandle
            val profile = slot4 as Profile
            val onProgress = slot5 as ((String) -> Unit)?
            run {
                val transport = p1 as HidTransport
                    val t0 = SystemClock.elapsedRealtime()
                    UsbLog.line("native write: target slot ${slot ?: target.destinationSlot}")
                    // The progress callback is wrapped in a new lambda that forwards each
                    // milestone string; a null onProgress passes null.
                    val r =
                        DacClient.nativeSession(target, handle, transport).write(
                            profile,
                            slot,
                            onProgress?.let { progress -> { milestone: String -> progress(milestone) } },
                        )
                    val pendingNote = r.reason
                    // expected is used only when the result is pending; a non-pending result, or a
                    // pending one with no expected value, takes the verified path below.
                    val earsUp = r.expected?.takeIf { r.pending }
                    if (earsUp != null) {
                        // The DAC leaves the USB bus on save, so the write stays pending
                        // until the DAC is read again.
                        val dt = SystemClock.elapsedRealtime() - t0
                        UsbLog.line("native write: SAVE sent, $dt ms; the DAC leaves the USB bus; not verified until it is read again")
                        // Reports not verified, with no notes and no snapshot; the PendingSave
                        // hands a later readback and the expected value to client.verifySave.
                        return@run WriteResult(
                            false,
                            emptyList(),
                            dt,
                            0L,
                            null,
                            PendingSave { readback -> client.verifySave(readback, earsUp) },
                        )
                    }
                    // The session check runs only on the non-pending path, after the DAC has
                    // answered the write.
                    transport.checkSession()
                    // A reason is logged as a note when verified and as the cause when not; with
                    // no reason only VERIFIED is logged.
                    if (pendingNote != null) UsbLog.line(
                        "native write: ${if (r.verified) "VERIFIED, note" else "NOT VERIFIED"}: $pendingNote",
                    )
                    if (pendingNote == null) UsbLog.line("native write: VERIFIED")
                    // The elapsed time here also covers the session check and logging. A missing
                    // readback throws IllegalStateException instead of returning a result without
                    // a snapshot.
                    return@run WriteResult(
                        r.verified,
                        listOfNotNull(pendingNote),
                        SystemClock.elapsedRealtime() - t0,
                        0L,
                        r.readback?.let {
                            DacClient.nativeSnapshot(target, it, 0L)
                        } ?: error("Required value was null."),
                    )
                }
        }
        2 -> {
            val licences = slot0 as kotlin.collections.List<*>
            val rows = slot1 as kotlin.collections.List<kotlin.Pair<kotlin.String, kotlin.String>>
            val onBack = slot2 as () -> Unit
            val intro = slot3 as kotlin.String
            val context = slot4 as Context
            val copyText = slot5 as kotlin.String
            // The list is built in a fixed order: back button, intro, one text per licence, the
            // copy button, a 16 dp spacer, then the rows. With 3 licences and 2 rows that gives 5
            // + 3 + 6 = 14 items.
            run {
                val content = p1 as LazyListScope
                    content.item {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                    content.item {
                        Text(intro)
                    }
                    content.items(licences.size) { index ->
                        Text(licences[index].toString())
                    }
                    content.item {
                        // The button shows copyText and copies it as unlabeled plain text; if the
                        // clipboard service is unavailable, the tap does nothing.
                        TextButton(
                            onClick = {
                                context.getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText(null, copyText))
                            },
                        ) {
                            Text(copyText)
                        }
                    }
                    content.item {
                        Spacer(Modifier.height(16.dp))
                    }
                    // Each row becomes three separate list items (label, value, divider) rather
                    // than one composed item.
                    for (row in rows) {
                        val label = row.first
                        val value = row.second
                        content.item {
                            Text(label)
                        }
                        content.item {
                            Text(value)
                        }
                        content.item {
                            HorizontalDivider()
                        }
                    }
                    return@run
                }
        }
        3 -> {
            val scope = slot0 as CoroutineScope
            val busy = slot1 as MutableState<kotlin.Boolean>
            val model = slot2 as AppModel
            val onDone = slot3 as () -> Unit
            val context = slot4 as Context
            val result = slot5 as MutableState<kotlin.Any?>
            run {
                val uri = p1 as Uri?
                    if (uri != null) {
                        // busy is set before launch so the UI reflects it at once; the finally
                        // resets it even when importFrom throws, while onDone runs only after a
                        // successful import.
                        busy.value = true
                        scope.launch {
                            try {
                                result.value = model.importFrom(context, uri)
                                onDone()
                            } finally {
                                busy.value = false
                            }
                        }
                    }
                    return@run
                }
        }
        4 -> {
            val model = slot0 as KtMicroCatalog.Model
            val target = slot1 as DeviceTarget
            val client = slot2 as DacClient
            val handle = slot3 as DacHandle
            val profile = slot4 as Profile
            val onProgress = slot5 as ((String) -> Unit)?
            run {
                val transport = p1 as HidTransport
                    val t0 = SystemClock.elapsedRealtime()
                    // Progress total is twice the read queries plus twice the bands plus 6; with 4
                    // queries and 10 bands that is 8 + 20 + 6 = 34.
                    val steps = DacClient.Steps(
                        KtMicroCodec.readQueries(model).size * 2 + model.bandCount * 2 + 6,
                        DacClient.percent(onProgress),
                    )
                    // steps.tick is the port's tick callback, so progress advances only as the
                    // port calls it.
                    val port = WalkPlayPort(transport, handle, { steps.tick() })
                    val repo = KtMicroSession(model, port)
                    val name = target.caps.name
                    val bands = model.bandCount
                    val eqSwitchDetail =
                        if (model.data.sendTurnsEqOn) {
                            "EQ switch turned on if it is off"
                        } else {
                            "EQ switch left as found"
                        }
                    UsbLog.line("write: $name: $bands bands, $eqSwitchDetail")
                    // The preamp is sent as 0 dB.
                    val written = profile.copy(preampDb = 0.0)
                    // The flag is true or null, never false, so a model that does not turn EQ on
                    // passes no switch request at all.
                    val turnEqOn = if (model.data.sendTurnsEqOn) true else null
                    // The guard runs before the first read, so the read and the write that follow
                    // happen after it.
                    port.guard()
                    // The plan is compiled against the current device snapshot, so the read must
                    // finish before compile and run.
                    val snapshot = repo.read()
                    val compiled = KtMicroCodec.compile(written, snapshot, turnEqOn)
                    repo.last = compiled
                    repo.run(compiled)
                    if (model.data.sendTurnsEqOn) {
                        // The plan is read back from repo.last after run; a null last gives no
                        // frames, so eqOnSent is false.
                        val frames = (repo.last as KtMicroCodec.Plan?)?.frames
                        // A frame starting with 36 is the EQ switch command.
                        val eqOnSent =
                            frames != null && frames.any {
                                ((it as KtMicroCodec.Frame).payload[0].toInt() and 0xff) == 36
                            }
                        UsbLog.line(
                            "write: EQ switch " +
                                when {
                                    // No switch frame in the plan is logged as the switch already
                                    // being on.
                                    !eqOnSent -> "was already on"
                                    else -> "was off: turned on"
                                },
                        )
                    }
                    // The result is built by DacClient.savePending from the session and the start
                    // time.
                    return@run DacClient.savePending(repo, t0)
                }
        }
        5 -> {
            val model = slot0 as MoondropCatalog.Model
            val target = slot1 as DeviceTarget
            val client = slot2 as DacClient
            val handle = slot3 as DacHandle
            val plan = slot4 as MoondropCodec.Plan
            val onProgress = slot5 as ((String) -> Unit)?
            run {
                val transport = p1 as HidTransport
                    val t0 = SystemClock.elapsedRealtime()
                    // Each read query counts as four progress steps.
                    val queryFrames = MoondropCodec.readQueries(model).size * 4
                    val bands = plan.writes
                    // Total is bands + 4 × queries + 9; with 5 bands and 3 queries that is 5 + 12
                    // + 9 = 26.
                    val steps = DacClient.Steps(bands.size + queryFrames + 9, DacClient.percent(onProgress))
                    val port = WalkPlayPort(transport, handle, { steps.tick() })
                    val repo = MoondropSession(model, port)
                    val name = target.caps.name
                    val preGain = plan.preGainDb
                    UsbLog.line("write: $name: as MOONDROP Hub (EQ index switch to 7 unchecked), ${bands.size} bands, pre-gain $preGain dB")
                    // The write runs inside the session's guarded block; the session is checked
                    // only after it returns.
                    val outcome = repo.io.guarded { repo.write(bands, preGain) }
                    transport.checkSession()
                    val readback = outcome.readback
                    val pendingNote = outcome.reason
                    // A write that returns no readback throws IllegalStateException, so a result
                    // always carries a snapshot.
                    if (readback == null) error(
                            "Required value was null.",
                        ) else {
                        val snap = readback as MoondropCodec.Snapshot
                        val landedIndex = snap.activeIndex
                        // The index from the snapshot in repo.last is kept only when it differs
                        // from the index read back: last 3 and landed 7 gives 3; if they are equal
                        // it is null and the log leaves out the clause.
                        val restoredFrom = (repo.last as MoondropCodec.Snapshot?)?.activeIndex
                            ?.takeIf { it != landedIndex }
                            ?.toInt()
                        val dt = SystemClock.elapsedRealtime() - t0
                        UsbLog.line(
                            "write: ${if (outcome.verified) "VERIFIED" else "MISMATCH"}${pendingNote?.let { ", $it" }.orEmpty()}, $dt ms" +
                                (restoredFrom?.let { "; the DAC was on EQ index $it" }.orEmpty()) +
                                "; EQ index after: ${landedIndex.toInt()}",
                        )
                        // The readback is wrapped as FamilyState.Dawn in the snapshot, with no
                        // pending save and the earlier index, if any, as the last field.
                        return@run WriteResult(
                            outcome.verified,
                            listOfNotNull(pendingNote),
                            dt,
                            0L,
                            DacClient.familySnapshot(
                                target,
                                FamilyState.Dawn(
                                    model,
                                    snap,
                                ),
                                0L,
                            ),
                            null,
                            restoredFrom,
                        )
                    }
                }
        }
        6 -> {
            val model = slot0 as MoondropGen1Catalog.Model
            val target = slot1 as DeviceTarget
            val client = slot2 as DacClient
            val handle = slot3 as DacHandle
            val profile = slot4 as Profile
            val onProgress = slot5 as ((String) -> Unit)?
            run {
                val transport = p1 as HidTransport
                    val t0 = SystemClock.elapsedRealtime()
                    // One preset query plus one query per band, numbered from 1; 8 bands give 9
                    // queries.
                    val readQueries =
                        listOf(MoondropGen1Codec.presetQuery()) +
                            List(model.bandCount) { MoondropGen1Codec.bandQuery(it + 1) }
                    // Total is queries + 1 + bands + rates × bands + 1; with 8 bands and 2 rates
                    // that is 9 + 1 + 8 + 16 + 1 = 35.
                    val steps = DacClient.Steps(
                        readQueries.size + 1 + model.bandCount + MoondropGen1Codec.RATES.size * model.bandCount + 1,
                        DacClient.percent(onProgress),
                    )
                    // A target with Gen1 details is addressed as 1, any other as 75.
                    val destination = if (target.gen1 != null) 1 else 75
                    val port = WalkPlayPort(transport, handle, destination, { steps.tick() })
                    val repo = MoondropGen1Session(model, port)
                    val name = target.caps.name
                    UsbLog.line("write: $name: Custom EQ, ${model.bandCount} bands (the missing ones neutral), meta records and coefficients, then the commit")
                    val bands = profile.bands
                    // The guard runs before validation, so an invalid profile still fails after
                    // the guard.
                    port.guard()
                    val issues = MoondropGen1Codec.issues(model, bands)
                    // All issues are joined with "; " into one IllegalStateException, and nothing
                    // is sent.
                    if (issues.isNotEmpty()) error(issues.joinToString("; "))
                    val plan = MoondropGen1Codec.plan(model, bands)
                    // The plan must cover every band of the model exactly; any other count throws
                    // IllegalArgumentException.
                    if (plan.size != model.bandCount) {
                        throw IllegalArgumentException("${plan.size} planned bands; Moondrop DUSK-SP has ${model.bandCount}")
                    }
                    val kind = MoondropGen1Codec.Kind.WRITE
                    // Frames go out in this order: the Custom EQ select, one meta frame per band,
                    // coefficients per band for each rate, then the commit.
                    val frames = ArrayList<MoondropGen1Codec.Frame>()
                    frames.add(
                        MoondropGen1Codec.Frame(kind, MoondropGen1Codec.payload(90, 0, 90, 0), "select the Custom EQ", 6L),
                    )
                    for (write in plan) {
                        val meta = write.meta
                        var gain = meta.gainDb
                        // Gains outside the signed 24-bit range throw IllegalArgumentException. A
                        // negative gain is offset by 2^24, so -3 is sent as 16777213 and 5 stays
                        // 5.
                        require(gain in -8388608 until 8388608) { "Gain $gain does not fit 24 bits" }
                        // 24-bit two's complement
                        if (gain < 0) gain += 16777216
                        frames.add(
                            MoondropGen1Codec.Frame(
                                kind,
                                MoondropGen1Codec.payload(220, 0, 0, write.index, meta.freqHz, meta.qRaw, meta.type, gain),
                                "band ${write.index} meta",
                                6L,
                            ),
                        )
                    }
                    for (write in plan) {
                        // Coefficients are picked by the rate's position in RATES, and five values
                        // are sent per rate and band.
                        MoondropGen1Codec.RATES.forEachIndexed { rate, (rateId, rateHz) ->
                            val coefficients = write.coefficients[rate]
                            frames.add(
                                MoondropGen1Codec.Frame(
                                    kind,
                                    MoondropGen1Codec.payload(
                                        220,
                                        0,
                                        rateId.toInt(),
                                        write.index,
                                        3,
                                        coefficients[0],
                                        coefficients[1],
                                        coefficients[2],
                                        coefficients[3],
                                        coefficients[4],
                                    ),
                                    "band ${write.index} coefficients ${rateHz.toInt()} Hz",
                                    6L,
                                ),
                            )
                        }
                    }
                    // The commit is added last, so it is sent only after all meta and coefficient
                    // frames.
                    frames.add(MoondropGen1Codec.Frame(kind, MoondropGen1Codec.payload(220, 0, 255), "commit", 10L))
                    // Every frame is checked before any is sent, so one unsendable payload stops
                    // the whole write before anything reaches the device.
                    for (frame in frames) MoondropGen1Codec.requireSendable(frame.payload)
                    // The plan is stored in repo.last before the snapshot read and the run, and is
                    // read back afterwards for the later comparison.
                    repo.last = plan
                    // The snapshot read runs inside the guarded block; its return value is not
                    // kept here.
                    repo.io.guarded { repo.readSnapshot() }
                    repo.runSteps(frames)
                    val planned = repo.last as ArrayList<*>?
                    if (planned == null) error(
                            "Required value was null.",
                        ) else {
                        val dt = SystemClock.elapsedRealtime() - t0
                        UsbLog.line(
                            "write: commit sent, $dt ms; the cable restarts (leaves the bus, comes back on preset " +
                                "1); not verified until it is back, selected onto the Custom EQ and read again",
                        )
                        // The pending save first asks the client to select the Custom EQ, then
                        // compares the readback's family state with the stored plan.
                        val pending =
                            PendingSave(
                                { client.selectCustomEq(model) },
                                { readback -> MoondropGen1Codec.matches(model, planned, (readback as DacSnapshot?)?.familyState) },
                            )
                        // The result is unverified, with no notes and no snapshot, until the
                        // pending save is run.
                        return@run WriteResult(
                            false,
                            emptyList(),
                            dt,
                            0L,
                            null,
                            pending,
                        )
                    }
                }
        }
        else -> {
            val walkPlay = slot0 as WalkPlayProfile
            val target = slot1 as DeviceTarget
            val client = slot2 as DacClient
            val handle = slot3 as DacHandle
            val profile = slot4 as Profile
            val onProgress = slot5 as ((String) -> Unit)?
            run {
                val transport = p1 as HidTransport
                    val t0 = SystemClock.elapsedRealtime()
                    // The frame count is known only once the plan is ready.
                    var steps: DacClient.Steps? = null
                    val port = WalkPlayPort(transport, handle, { steps?.tick() })
                    val sess = WalkPlaySession(walkPlay, port)
                    val bands = profile.bands
                    val protocol = walkPlay.protocol
                    val name = walkPlay.name
                    val plan: DevicePlan =
                        if (protocol == DeviceProtocol.MICRO) {
                            ProtocolMicro.plan(profile, walkPlay.caps, walkPlay.preampMaxDb)
                        } else {
                            val protocolPlan = protocol.plan(bands, profile.preampDb, walkPlay.caps)
                            if (protocolPlan !is DevicePlan.Ready) {
                                val rejected = protocolPlan as DevicePlan.Rejected
                                // Issues get the protocol's name replaced with the device's; the
                                // full name is replaced before the short form without the prefix,
                                // so no prefix is left behind.
                                if (name != protocol.caps.name) {
                                    // The protocol's messages name the protocol; name the device instead.
                                    DevicePlan.Rejected(
                                        rejected.issues.map {
                                            it.replace(protocol.caps.name, name)
                                                .replace(protocol.caps.name.removePrefix("CrinEar Protocol "), name)
                                        },
                                    )
                                } else {
                                    rejected
                                }
                            } else {
                                // With no caps override, the device's types and the protocol's
                                // types are both allowed; with an override only the device's own
                                // types are.
                                val types =
                                    if (walkPlay.capsOverride == null) walkPlay.types + protocol.caps.types else walkPlay.types
                                // Only enabled bands are checked, and messages count bands from 1:
                                // a disabled third band with an unsupported type passes.
                                val issues =
                                    bands.withIndex()
                                        .filter { it.value.enabled && it.value.type !in types }
                                        .map {
                                            "Band ${it.index + 1}: ${it.value.type} is not offered for $name (${types.sorted().joinToString()})"
                                        }
                                // The Ready plan is kept only when no band was rejected.
                                if (issues.isNotEmpty()) DevicePlan.Rejected(issues) else protocolPlan
                            }
                        }
                    // A Rejected plan from either branch throws IllegalArgumentException with its
                    // issues joined by "; ".
                    when (plan) {
                        is DevicePlan.Rejected ->
                            throw IllegalArgumentException(plan.issues.joinToString("; "))
                        is DevicePlan.Ready -> {
                            // Assigning steps here starts the progress count that the port's tick
                            // lambda has been waiting on.
                            steps = DacClient.Steps(sess.plannedFrames(plan), DacClient.percent(onProgress))
                            UsbLog.line("write: ${target.caps.name}: ${plan.bands.size} bands, preamp ${plan.preampDb} dB")
                            val outcome = sess.io.guarded { sess.write(plan) } as WriteOutcome
                            transport.checkSession()
                            val readback = outcome.readback
                            val pendingNote = outcome.reason
                            // A missing readback throws IllegalStateException rather than
                            // returning a result without a snapshot.
                            if (readback == null) error(
                                    "Required value was null.",
                                ) else {
                                val snap = readback as WalkPlaySnapshot
                                val dt = SystemClock.elapsedRealtime() - t0
                                UsbLog.line(
                                    "write: ${if (outcome.verified) "VERIFIED" else "MISMATCH"}" +
                                        (pendingNote?.let { ", $it" }.orEmpty()) + ", $dt ms",
                                )
                                // The readback is wrapped as FamilyState.EchoA together with the
                                // device profile in the returned snapshot.
                                return@run WriteResult(
                                    outcome.verified,
                                    listOfNotNull(pendingNote),
                                    dt,
                                    0L,
                                    DacClient.familySnapshot(
                                        target,
                                        FamilyState.EchoA(
                                            walkPlay,
                                            snap,
                                        ),
                                        0L,
                                    ),
                                )
                            }
                        }
                    }
                }
        }

    }
}
