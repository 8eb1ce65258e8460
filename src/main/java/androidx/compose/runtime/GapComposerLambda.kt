package androidx.compose.runtime

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.buildTrace
import androidx.collection.MutableScatterMap
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.internal.throwIllegalStateException
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutNearestRangeState
import androidx.compose.foundation.pager.PagerLayoutIntervalContent
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.ChangeList
import androidx.compose.runtime.composer.gapbuffer.changelist.OperationErrorContext
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.layout.VerticalRuler
import androidx.compose.ui.node.LookaheadCapablePlaceable
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.spatial.RectList
import androidx.compose.ui.text.android.LayoutHelper
import androidx.compose.ui.unit.IntSize
import androidx.core.os.roundToIntRect
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.WeakReference
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import io.github.talvinor.contour.usb.UsbLog
import java.io.IOException
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlin.uuid.getPoolingContainerListenerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument lambda bodies merged into one class; [classId] selects the body that [invoke] runs,
 * and [first], [second] and [third] hold its captured values.
 */
class GapComposerLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Byte,
) : () -> Any? {

    /**
     * Builds a body 0 instance from the composer, change list and reader.
     */
    constructor(
        composer: GapComposer,
        list: ChangeList,
        reader: SlotReader,
        reference: MovableContentStateReference,
    ) : this(
        composer,
        list,
        reader,
        0,
    )

    override fun invoke(): Any? {
        when (this.classId.toInt()) {
            0 -> {
                val composer = this.first as GapComposer
                val list = this.second as ChangeList
                val reader = this.third as SlotReader
                val changeListWriter = composer.changeListWriter
                val currentChangeList = changeListWriter.changeList
                // The change list, reader, node count overrides, provider updates and
                // implicitRootStart are swapped in for the nested content. The finally blocks put
                // them back even when the content throws, so the outer composition keeps its own
                // state.
                try {
                    changeListWriter.changeList = list
                    val reader2 = composer.reader
                    val overrides = composer.nodeCountOverrides
                    val subcompositionsState = composer.providerUpdates
                    // Cleared so the nested content does not use the outer composition's overrides
                    // and provider updates.
                    composer.nodeCountOverrides = null
                    composer.providerUpdates = null
                    try {
                        composer.reader = reader
                        val implicitRootStart = changeListWriter.implicitRootStart
                        try {
                            // Turned off while the nested content runs and put back afterwards.
                            changeListWriter.implicitRootStart = false
                            composer.invokeMovableContentLambda(null, null)
                        } finally {
                            changeListWriter.implicitRootStart = implicitRootStart
                        }
                    } finally {
                        composer.reader = reader2
                        composer.nodeCountOverrides = overrides
                        composer.providerUpdates = subcompositionsState
                    }
                } finally {
                    changeListWriter.changeList = currentChangeList
                }
            }
            1 -> {
                val contentInViewNode = this.first as ContentInViewNode
                val updatableAnimationState = this.second as UpdatableAnimationState
                val bringIntoViewSpec = this.third as BringIntoViewSpec
                val bringIntoViewRequests = contentInViewNode.bringIntoViewRequests
                // Requests are settled from the end of the vector. A request without bounds, or
                // one already fully visible, is resumed. The first that is not fully visible stops
                // the loop, so earlier requests stay waiting.
                while (true) {
                    val mutableVector = bringIntoViewRequests.beyondBoundsItems
                    val size = mutableVector.size
                    if (size == 0) {
                        break
                    }
                    val currentBounds = (mutableVector.last() as ContentInViewNode.Request).currentBounds.invoke()
                    // A request without bounds is resumed; one that is not yet fully visible stops the loop
                    if (currentBounds != null && !contentInViewNode.isMaxVisible(currentBounds)) {
                        break
                    }
                    val mutableVector2 = bringIntoViewRequests.beyondBoundsItems
                    val size2 = mutableVector2.size
                    (mutableVector2.removeAt(size2 - 1) as ContentInViewNode.Request).continuation.resume(Unit)
                }
                // Focus tracking stops once the focused rect is fully visible.
                if (contentInViewNode.trackingFocusedChild) {
                    val focusChildAlignmentRect = contentInViewNode.getFocusedRect.invoke()
                    if (focusChildAlignmentRect != null && contentInViewNode.isMaxVisible(focusChildAlignmentRect)) {
                        contentInViewNode.trackingFocusedChild = false
                    }
                }
                updatableAnimationState.value =
                    contentInViewNode.calculateScrollDelta(bringIntoViewSpec, 0L)
            }
            2 -> {
                val derivedState = this.first as DerivedSnapshotState
                val lazyListState = this.second as LazyListState
                val lazyItemScopeImpl = this.third as LazyItemScopeImpl
                val lazyListIntervalContent = derivedState.value as LazyListIntervalContent
                val keyIndexMap = RectList(
                    (lazyListState.scrollPosition.currentInteraction as LazyLayoutNearestRangeState).value,
                    lazyListIntervalContent
                )
                return LazyListItemProviderImpl(
                    lazyListState,
                    lazyListIntervalContent,
                    lazyItemScopeImpl,
                    keyIndexMap
                )
            }
            3 -> {
                val itemContentAwares = this.first as MutableState<Function4<
                    @kotlin.ParameterName("pageIndex") Int,
                    @kotlin.ParameterName(
                        "pageOffset",
                    ) Int,
                    @kotlin.ParameterName("composer") Composer,
                    @kotlin.ParameterName("\$changed") Int,
                    Unit,
                >>
                val pageSizes = this.second as MutableState<Function1<
                    @kotlin.ParameterName("loadingIndex") Int,
                    Unit,
                >>
                val pageKey = this.third as () -> Int
                // The state values and the key are read when this body runs, not when it is built.
                return PagerLayoutIntervalContent(itemContentAwares.value, pageSizes.value, pageKey.invoke())
            }
            4 -> {
                val bringIntoViewResponderNode = this.first as BringIntoViewResponderNode
                val layoutCoordinates = this.second as NodeCoordinator
                val boundsProvider = this.third as () -> Rect?
                val localRect =
                    BringIntoViewResponderNode.bringIntoViewLocalRect(
                        bringIntoViewResponderNode,
                        layoutCoordinates,
                        boundsProvider
                    )
                return if (localRect != null) {
                    val responder = bringIntoViewResponderNode.responder
                    // IntSize(-1, -1) means the parents are not placed yet, so no offset can be
                    // computed.
                    if (responder.viewportSize == IntSize(-1, -1)) {
                        throwIllegalStateException("Expected BringIntoViewRequester to not be used before parents are placed.")
                    }
                    // The rect is moved by the negative relocation offset, so it is returned where
                    // it will sit after scrolling.
                    localRect.translate(-responder.relocationOffset(localRect, responder.viewportSizeOrZero, 0L))
                } else {
                    null
                }
            }
            5 -> {
                val sheetState = this.first as SheetState
                val coroutineScope = this.second as CoroutineScope
                val sheetState2 = this.third as SheetState
                // Expands only if the anchored state accepts Expanded. Either way true is
                // returned.
                if (sheetState.anchoredDraggableState.confirmValueChange.invoke(SheetValue.Expanded) as Boolean) {
                    coroutineScope.launch { sheetState2.expand() }
                }
                return true
            }
            6 -> {
                val tooltipStateImpl = this.first as TooltipStateImpl
                val coroutineScope2 = this.second as CoroutineScope
                val tooltipShouldBeShownByCurrentActivityState = this.third as MutableState<Boolean>
                // Dismiss and the flag reset happen only for a visible tooltip.
                if (tooltipStateImpl.isVisible) {
                    coroutineScope2.launch { tooltipStateImpl.dismiss() }
                    tooltipShouldBeShownByCurrentActivityState.value = false
                }
            }
            7 -> {
                val gapAnchor = this.first as GapAnchor?
                val slotWriter = this.second as SlotWriter
                val operationErrorContext = this.third as OperationErrorContext
                // Moves the writer to the anchor's group, so the trace is built from that group.
                if (gapAnchor != null) {
                    slotWriter.advanceBy(slotWriter.anchorIndex(gapAnchor) - slotWriter.currentGroup)
                }
                val buildTrace = slotWriter.buildTrace(null, slotWriter.currentGroup, null)
                val nearestGroupKey = (buildTrace.lastOrNull() as ComposeStackTraceFrame?)?.groupOffset
                var buildStackTrace = operationErrorContext.buildStackTrace(nearestGroupKey)
                // The first operation frame keeps its group key but takes the nearest group offset
                // from the writer trace. The writer frames come before the operation frames.
                if (nearestGroupKey != null && buildStackTrace.isNotEmpty()) {
                    val first2 = buildStackTrace.first()
                    buildStackTrace = listOf(
                        ComposeStackTraceFrame(first2.groupKey, null, nearestGroupKey),
                    ) + buildStackTrace.drop(1)
                }
                return ComposeStackTrace(
                    buildTrace + buildStackTrace,
                    operationErrorContext.sourceInformationEnabled,
                )
            }
            8 -> {
                val awaiter = this.first as AwaiterQueue.Awaiter
                val shapeRuler = this.second as LayoutHelper
                val intRef = this.third as Ref.IntRef
                awaiter.cancel()
                val atomicInt = shapeRuler.paragraphBidi as AtomicInt
                val i = intRef.element
                // Compare-and-set retry loop. The value is decremented only while its 4-bit field
                // at bits 27-30, read as (a ushr 27) and 15, still equals the captured element.
                // Otherwise the same value is written back, which also ends the loop. For example,
                // a = 0x18000005 holds 3 in that field, so with element 3 it becomes 0x18000004. A
                // concurrent change makes compareAndSet fail, and the test is then redone on the
                // fresh value.
                while (true) {
                    val a = atomicInt.get()
                    if (atomicInt
                            .compareAndSet(
                                a,
                                if (a ushr 27 and 15 == i) (a - 1) else a
                            )
                    ) {
                        break
                    }
                }
            }
            9 -> {
                val function1 =
                    this.first as (LookaheadCapablePlaceable.ResettableRulerScope, VerticalRuler) -> Any
                val lineHeightStyle = this.second as Regex
                val shapeRuler2 = this.third as VerticalRuler
                val nativePattern = lineHeightStyle.nativePattern as LookaheadCapablePlaceable
                val map = nativePattern._rulerScopes
                        ?: MutableScatterMap<VerticalRuler, LookaheadCapablePlaceable.ResettableRulerScope>()
                            .also { nativePattern._rulerScopes = it }
                // One ruler scope is cached per ruler and created on first use.
                var rulerScope =
                    map[shapeRuler2] as LookaheadCapablePlaceable.ResettableRulerScope?
                if (rulerScope == null) {
                    rulerScope =
                        LookaheadCapablePlaceable.ResettableRulerScope(nativePattern)
                    map[shapeRuler2] = rulerScope
                }
                // Reset before each call, so the flag reflects only this invocation.
                rulerScope.coordinatesAccessed = false
                function1.invoke(rulerScope, shapeRuler2)
            }
            10 -> {
                val function12 = this.first as (ReusableGraphicsLayerScope) -> Any
                val nodeCoordinator = this.second as NodeCoordinator
                val booleanRef = this.third as Ref.BooleanRef
                val reusableGraphicsLayerScope = NodeCoordinator.graphicsLayerScope
                function12.invoke(reusableGraphicsLayerScope)
                val shape = nodeCoordinator.lastShape
                val shape2 = reusableGraphicsLayerScope.shape
                val shapeChanged = shape != shape2
                val clip = nodeCoordinator.lastClip
                val clip2 = reusableGraphicsLayerScope.clip
                val clipChanged = clip != clip2
                reusableGraphicsLayerScope.outline = shape2.createOutline(
                    reusableGraphicsLayerScope.size,
                    reusableGraphicsLayerScope.layoutDirection,
                    reusableGraphicsLayerScope.graphicsDensity
                )
                val outlineChanged =
                    nodeCoordinator.graphicsOutlineBoundsCache != reusableGraphicsLayerScope.outline?.bounds
                // The caller learns only whether the outline bounds changed. Shape and clip
                // changes are not reported here.
                booleanRef.element = outlineChanged
                if (shapeChanged || clipChanged || outlineChanged) {
                    nodeCoordinator.lastShape = reusableGraphicsLayerScope.shape
                    nodeCoordinator.lastClip = reusableGraphicsLayerScope.clip
                    val outline = reusableGraphicsLayerScope.outline
                    val outlineRect = if (outline == null) Rect.Zero else outline.bounds
                    nodeCoordinator.graphicsOutlineBoundsCache = outlineRect
                    val outline2 = reusableGraphicsLayerScope.outline
                    val bounds =
                        if (outline2 == null) null else roundToIntRect(outline2.bounds)
                    nodeCoordinator.lastOutlineBounds = if (bounds == null) {
                        Rect.Zero
                    } else {
                        Rect(
                            bounds.left.toFloat(),
                            bounds.top.toFloat(),
                            bounds.right.toFloat(),
                            bounds.bottom.toFloat()
                        )
                    }
                    // Semantics are invalidated only after the first run, when clip changed, or
                    // when clipping stays on and the shape changed.
                    if (nodeCoordinator.wasLayerBlockInvoked && (clipChanged || (nodeCoordinator.lastClip && shapeChanged))) {
                        nodeCoordinator.layoutNode.invalidateSemantics()
                    }
                }
                // Marks the block as run, so later runs may invalidate semantics.
                nodeCoordinator.wasLayerBlockInvoked = true
            }
            11 -> {
                val view = this.first as AbstractComposeView
                val pruner = this.second as View.OnAttachStateChangeListener
                val pruner2 = this.third as PoolingContainerListener
                view.removeOnAttachStateChangeListener(pruner)
                getPoolingContainerListenerHolder(view).listeners.remove(pruner2)
            }
            12 -> {
                val metadataRepo = this.first as MetadataRepo
                val list2 = this.second as ArrayList<*>
                val pregain = this.third as Double?
                val weakReference = metadataRepo.mRootNode as WeakReference<*>
                val model = metadataRepo.mMetadataList as MoondropCatalog.Model
                val bands = model.writableIndexes
                // At most 8 bands. A missing or null position becomes a neutral band, so a list of
                // 3 writes neutral bands at 3 to 7. A band given at position i must carry index i.
                require(list2.size <= 8) { "${list2.size} bands; DAWN PRO2 has 8" }
                val steps = ArrayList<MoondropCodec.BandWrite>(8)
                for (i2 in 0 until 8) {
                    val given = list2.getOrNull(i2) as MoondropCodec.BandWrite?
                    val bandWrite = if (given == null) {
                        MoondropCodec.neutralBand(i2)
                    } else {
                        require(given.index == i2) { "Band ${given.index} stands at position $i2" }
                        given
                    }
                    steps.add(bandWrite)
                }
                // Dry run: rejects a plan that cannot be encoded before anything is read or sent
                MoondropCodec.writeSteps(model, steps, pregain, 0)
                val readState = metadataRepo.read(false)
                metadataRepo.mTypeface = readState
                // Writes go only to the writable EQ indexes. If the DAC sits on one of its own
                // presets, this throws before any payload is sent.
                require(readState.activeIndex.toInt() in bands) {
                    "The DAC is on EQ index ${readState.activeIndex}, one of the unit's own presets (Contour writes EQ index ${bands.sorted().joinToString(" or ")}): switch the DAC to its PEQ mode first; nothing written"
                }
                // The real sequence is encoded with the global gain that was just read, so that
                // gain is carried into the write.
                val sequence = MoondropCodec.writeSteps(model, steps, pregain, readState.globalGain.rawQ8)
                // Every payload is checked before the first is sent, so a payload that cannot be
                // sent never leaves the DAC half written.
                for (i5 in sequence) {
                    MoondropCodec.requireSendable(i5.payload)
                }
                for (i9 in sequence) {
                    weakReference.send(i9.payload)
                    weakReference.pause(i9.delayAfterMs)
                }
                // Reads the DAC back after the write. The written bands and EQ index are judged
                // only from this read.
                val verifiedState = metadataRepo.read(pregain != null)
                val verifiedIndex = verifiedState.activeIndex
                UsbLog.line("Moondrop write: EQ index found ${readState.activeIndex}, after the write $verifiedIndex")
                val queued = ArrayList<String>(MoondropCodec.matches(steps, verifiedIndex, verifiedState.bands))
                // Pre-gain is stored in Q8, so -1.25 dB is expected as -320. A missing pre-gain
                // read only adds a note. It does not fail verification, because only queued
                // decides the verified flag.
                val preGainNote = if (pregain != null) {
                    val expectedQ8 = WalkPlay.jsRound(pregain * 256.0).toLong().toInt()
                    val preGain = verifiedState.preGain
                    if (preGain == null) {
                        "pre-gain not confirmed: no valid read of 0x23"
                    } else {
                        if (preGain.rawQ8 != expectedQ8) {
                            queued.add("pre-gain $expectedQ8 -> ${preGain.rawQ8} (Q8)")
                        }
                        null
                    }
                } else {
                    null
                }
                // The EQ index change is added only when something else already mismatched, to
                // give that failure its context.
                if (queued.isNotEmpty()) {
                    queued.add("EQ index ${readState.activeIndex} -> $verifiedIndex")
                }
                val length2 = (queued + listOfNotNull(preGainNote)).joinToString("; ")
                val joinToString = if (length2.length == 0) null else length2
                return WriteOutcome(queued.isEmpty(), false, joinToString, verifiedState)
            }
            13 -> {
                val apoKey = this.first as NativeSession
                val fiioResetBackup = this.second as FiioResetBackup
                val dacEditorCallback = this.third as (String) -> Unit
                val model2 = apoKey.codec()
                val config = model2.mShader as FiioConfig
                require(FiioReset.offered(config)) { "${config.productName} has no factory reset in Contour" }
                val problems = fiioResetBackup.problems(config)
                val availableSlots = config.userSlots
                val slotLabels = config.slotLabels
                require(problems.isEmpty()) { "Backup incomplete: ${problems.joinToString("; ")}" }
                val lines = ArrayList<String>()
                var unit = true
                // Set once an I/O error ends the DAC session; later items are only reported
                var isFatalError = false
                // Slots are restored in ascending slot order, so the log order stays the same from
                // run to run.
                for (i in fiioResetBackup.slots.sortedBy { it.slot }) {
                    val slotNumber = i.slot
                    val nameOrNull = slotLabels[slotNumber] ?: "slot $slotNumber"
                    if (isFatalError) {
                        lines.add("$nameOrNull: not restored (the DAC session ended)")
                        unit = false
                    } else {
                        try {
                            val decoded = model2.importExact(i.snapshot)
                            val name = i.name ?: ""
                            val write = apoKey.write(Profile("restore-$slotNumber", name, bands = decoded.bands, preampDb = decoded.preampDb), slotNumber, null)
                            dacEditorCallback.invoke("reset restore: $nameOrNull ${if (write.verified) "VERIFIED" else "NOT VERIFIED"}${write.reason?.let { ": $it" } ?: ""}")
                            if (write.verified) {
                                lines.add("$nameOrNull: restored${write.reason?.let { " ($it)" } ?: ""}")
                            } else {
                                lines.add("$nameOrNull: NOT restored: ${write.reason}")
                                unit = false
                            }
                        } catch (e: IOException) {
                            lines.add("$nameOrNull: NOT restored: ${e.message}")
                            unit = false
                            isFatalError = true
                        } catch (e: IllegalArgumentException) {
                            lines.add("$nameOrNull: NOT restored: ${e.message}")
                            unit = false
                        }
                    }
                }
                val map = (apoKey.target as DeviceTarget).settings.associateBy { i2 -> i2.id }
                for (entry in fiioResetBackup.settings.entries.sortedBy { it.key }) {
                    val id = entry.key as String
                    val number = entry.value as Number
                    val shelf = number.toInt()
                    val setting = map.get(id)
                    if (setting == null) {
                        // settings absent from this DAC are skipped
                    } else {
                        val label = setting.label
                        if (isFatalError) {
                            lines.add("$label: not restored (the DAC session ended)")
                            unit = false
                        } else if (setting.writeEnabled) {
                            try {
                                val read = apoKey.readValue(model2, setting, dacEditorCallback)
                                // Writes only when the read gave no value or a different one. A
                                // matching value is reported as unchanged and nothing is sent.
                                if (read == null || read != shelf) {
                                    when (val writeOne = apoKey.writeOne(model2, setting, shelf, dacEditorCallback)) {
                                        is SettingWriteOutcome.Verified -> lines.add("$label: restored")
                                        is SettingWriteOutcome.Mismatch -> { lines.add("$label: NOT restored: the DAC reads ${writeOne.read}, saved $shelf"); unit = false }
                                        is SettingWriteOutcome.NoReply -> { lines.add("$label: NOT restored: no reply"); unit = false }
                                    }
                                } else {
                                    lines.add("$label: unchanged")
                                }
                            } catch (e: IOException) {
                                lines.add("$label: NOT restored: ${e.message}")
                                unit = false
                                isFatalError = true
                            } catch (e: IllegalArgumentException) {
                                lines.add("$label: NOT restored: ${e.message}")
                                unit = false
                            }
                        }
                    }
                }
                val activeSlot = fiioResetBackup.activeSlot
                // The return to the saved slot is tried only when the session is still alive and
                // the slot is a user slot. Neither a wrong slot report nor an IOException here
                // changes the overall result.
                if (!isFatalError && activeSlot != null && activeSlot in availableSlots) {
                    try {
                        val confirmedSlot = (apoKey.guarded(apoKey.slotReadBlock(activeSlot)) as Number).toInt()
                        lines.add(
                            if (confirmedSlot == activeSlot) "The DAC is back on ${slotLabels.get(activeSlot) ?: "slot $activeSlot"}"
                            else "The DAC reports slot $confirmedSlot, not ${slotLabels.get(activeSlot) ?: "slot $activeSlot"}",
                        )
                    } catch (e: IOException) {
                        lines.add("The DAC did not confirm the return to slot $activeSlot: ${e.message}")
                    }
                } else if (activeSlot != null && activeSlot !in availableSlots) {
                    lines.add("The DAC was on a stock preset or Close EQ before the reset: choose it on the DAC")
                }
                return FiioRestoreResult(lines, unit)
            }
            14 -> return this.writePlanToDac()
            15 -> return this.confirmFlatEqPrompt()
            16 -> return this.requestFactoryReset()
            17 -> return this.shareProfileFile()
            18 -> return this.exportFilterFile()
            19 -> return this.applyImportedEq()
            20 -> return this.openImportedDac()
            else -> {
                // Opens the reset first, then passes the current message to onConfirmTimeout.
                val openDacReset = this.first as () -> Unit
                val onConfirmTimeout = this.second as (String) -> Unit
                val dacErrorMessage = this.third as MutableState<String>
                openDacReset.invoke()
                onConfirmTimeout(dacErrorMessage.value)
            }
        }
        return Unit
    }

    private fun writePlanToDac(): Any? {
        val walkPlaySession = this.first as WalkPlaySession
        val deviceProtocol = walkPlaySession.profile
        val ready = this.second as DevicePlan.Ready
        val slot = this.third as Int?
        val actualPlan = runCatching {
            deviceProtocol.protocol.writeSequence(0, ready, null)
        }.getOrNull()
        checkNotNull(actualPlan) { "The plan does not encode" }
        val protocol = deviceProtocol.protocol
        val readSlot: Int
        val keepPreamp = if (protocol.experimental) {
            val bands = ready.bands
            // Register protocols need one band per device band, listed in index order 0, 1, 2 and
            // so on.
            require(bands.size == protocol.caps.bands && bands.indices.all { i -> bands[i].index == i }) {
                "Plan does not cover every ${deviceProtocol.name} slot"
            }
            val expectedPreamp = walkPlaySession.read()
            readSlot = expectedPreamp.slot
            // This protocol's preamp is not written. If the plan's preamp differs from the
            // device's, the write stops before anything is sent. Otherwise the device's own band
            // registers are kept.
            if (protocol == DeviceProtocol.EPZ_TP65) {
                if (ready.preampDb != expectedPreamp.preampDb) {
                    throw IOException(
                        "the ${deviceProtocol.name} holds a preamp of ${expectedPreamp.preampDb} dB and Contour does not write it yet; this EQ asks for ${ready.preampDb} dB: nothing was sent"
                    )
                }
                expectedPreamp.bands.map { deviceBand -> deviceBand.registers }
            } else {
                null
            }
        } else {
            // The other protocols ask for version and then slot. A reply counts only when its byte
            // 1 echoes the request code, 12 or 9.
            walkPlaySession.request(WalkPlay.report(128, 12, 0), "version") { reply ->
                reply.getOrNull(1) == 12.toByte()
            }
            readSlot = WalkPlay.parseSlot(
                walkPlaySession.request(WalkPlay.report(128, 9, 0), "slot") { reply ->
                    reply.getOrNull(1) == 9.toByte()
                },
            )
            null
        }
        // An explicit slot wins. Otherwise the slot read from the device is written to.
        val effectiveSlot = slot ?: readSlot
        // lastSlot is set before sending, so it names the target even when a send throws partway.
        walkPlaySession.lastSlot = effectiveSlot
        for (step in protocol.writeSequence(effectiveSlot, ready, keepPreamp)) {
            walkPlaySession.send(step.report)
            walkPlaySession.port.pause(step.delayAfterMs)
        }
        val system = walkPlaySession.read()
        // Verification compares the plan with a fresh read. The WriteOutcome reason is null when
        // nothing mismatched.
        val effectiveSlot2 = walkPlaySession.mismatches(ready, system, effectiveSlot)
        val verification = effectiveSlot2.isEmpty()
        val asSequence = effectiveSlot2.joinToString("; ")
        val joinToString = if (asSequence.length == 0) null else asSequence
        return WriteOutcome(verification, false, joinToString, system)
    }

    private fun confirmFlatEqPrompt(): Any? {
        val controller = this.first as DeviceController
        val flatEq = this.second as FunctionReferenceImpl
        val confirmFlatEq = this.third as MutableState<Pair<String, FunctionReferenceImpl>?>
        val writesRegisters = controller.protocol.experimental
        confirmFlatEq.value = Pair(
            if (writesRegisters) "Write the flat EQ (${controller.protocol.caps.bands} x 0 dB, preamp 0) to the DAC and save it to its flash?"
            else "Write the factory flat EQ (8 x 0 dB, preamp 0) to the DAC and save it to its flash?",
            flatEq,
        )
        return Unit
    }

    private fun requestFactoryReset(): Any? {
        val controller = this.first as DeviceController
        val report = this.second as (UiText) -> Unit
        val productName = this.third as String
        val resetEnabled = controller.resetEnabled
        // resetEnabled may be null. Then neither the notice nor the confirmation is shown.
        if (resetEnabled == false) {
            report(UiText.Plain("Not sent - FACTORY RESET is not verified on ${productName} yet"))
        } else {
            // Confirmation opens only when reset is enabled, the link is connected, the reset UI
            // is idle and no reset is running.
            if (controller.resetEnabled == true && controller.link == Link.CONNECTED && controller.resetUi == ResetUi.Idle && !controller.resetRunning) {
                controller.resetUi = ResetUi.Confirm
            }
        }
        return Unit
    }

    private fun shareProfileFile(): Any? {
        (this.first as AppModel).share(this.third as Context, this.second as String)
        return Unit
    }

    private fun exportFilterFile(): Any? {
        val model = this.first as AppModel
        val id = this.second as String
        val exportProfile = this.third as (String, String) -> Unit
        val byId = model.byId(id)
        if (byId == null) {
            return Unit
        }

        // Characters that file systems reject become spaces, then runs of whitespace collapse
        val cleaned = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]").matcher(byId.name).replaceAll(" ").trim()
        val trim = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ")
        val length2 = trim.isEmpty()
        // A name left empty after cleaning falls back to "Profile Filters.txt".
        exportProfile.invoke(id, "${if (length2) "Profile" else trim} Filters.txt")
        return Unit
    }

    private fun applyImportedEq(): Any? {
        // A null pair does nothing, and importEq is not called.
        val importedEq = (this.first as Pair<ImportedEq, *>?) ?: return Unit
        val model = this.second as AppModel
        val importEq = this.third as () -> Unit
        model.create(importedEq.first.bands, importedEq.first.preampDb)
        importEq.invoke()
        return Unit
    }

    private fun openImportedDac(): Any? {
        val dacImport = this.first as DacImport
        val dacEditor = this.second as DacEditor
        val importDac = this.third as () -> Unit
        // The editor opens only for a Ready import that has both a snapshot and its content.
        // importDac is always called.
        if (dacImport is DacImport.Ready) {
            val snapshot = dacEditor.device.snapshot
            if (snapshot != null) {
                val contentOf = dacEditor.device.contentOf(snapshot)
                if (contentOf != null) {
                    dacEditor.open(contentOf, snapshot, true)
                }
            }
        }
        importDac.invoke()
        return Unit
    }
}
