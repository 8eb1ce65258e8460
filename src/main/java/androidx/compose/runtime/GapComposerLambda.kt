/*
 * Packs several short closures from the Compose runtime, foundation, material3 and UI layers into
 * one callable type, so one class stands in for many lambda bodies. Each body casts the three
 * captured slots back to its own types, works on them, and either returns a built object or falls
 * through to the shared Unit result. The bodies share no state with one another; whatever state
 * they touch belongs to the objects passed in through the slots. A caller must pair each selector
 * value with slot values of the types that body casts to, or the casts fail at invoke time.
 */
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
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropSession
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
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
     * Builds the movable-content body (selector 0) from the composer, the change list to record
     * into and the reader to compose from.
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

    /**
     * Bodies that build an object return it directly; every other body ends by returning Unit from
     * the bottom of the method.
     */
    override fun invoke(): Any? {
        when (this.classId.toInt()) {
            0 -> {
                val composer = this.first as GapComposer
                val list = this.second as ChangeList
                val reader = this.third as SlotReader
                val changeListWriter = composer.changeListWriter
                val currentChangeList = changeListWriter.changeList
                // Swaps the change list, reader, node count overrides, provider updates and
                // implicit root flag onto the composer for one movable-content call. The nested
                // try/finally blocks restore each value in reverse order, so the composer is left
                // as it was even if the lambda throws.
                try {
                    changeListWriter.changeList = list
                    val reader2 = composer.reader
                    val overrides = composer.nodeCountOverrides
                    val subcompositionsState = composer.providerUpdates
                    // Clearing these stops overrides and provider updates from the outer
                    // composition leaking into the movable content.
                    composer.nodeCountOverrides = null
                    composer.providerUpdates = null
                    try {
                        composer.reader = reader
                        val implicitRootStart = changeListWriter.implicitRootStart
                        try {
                            // Turned off so the nested content does not start an implicit root in
                            // the borrowed change list.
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
                // Works from the end of the request list and resumes each waiting caller whose
                // target is already satisfied, stopping at the first request whose bounds are
                // still not fully visible.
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
                // Stops tracking the focused child once its rectangle is fully visible, so later
                // scrolls no longer chase it.
                if (contentInViewNode.trackingFocusedChild) {
                    val focusChildAlignmentRect = contentInViewNode.getFocusedRect.invoke()
                    if (focusChildAlignmentRect != null && contentInViewNode.isMaxVisible(focusChildAlignmentRect)) {
                        contentInViewNode.trackingFocusedChild = false
                    }
                }
                // Feeds the newly computed scroll delta into the running animation so it retargets
                // without restarting.
                updatableAnimationState.value =
                    contentInViewNode.calculateScrollDelta(bringIntoViewSpec, 0L)
            }
            2 -> {
                val derivedState = this.first as DerivedSnapshotState
                val lazyListState = this.second as LazyListState
                val lazyItemScopeImpl = this.third as LazyItemScopeImpl
                // Reads the derived interval content, then builds the key-to-index map from the
                // nearest visible range value and that content before wrapping everything in a new
                // item provider.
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
                // Reads both states and calls the page key lambda at invoke time, so each call
                // sees the current item content, loading callback and count.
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
                // Returns null when the child has no local rectangle; otherwise shifts the
                // rectangle by the negated relocation offset. For example, a rectangle at top 100
                // with an offset of 80 comes back at top 20.
                return if (localRect != null) {
                    val responder = bringIntoViewResponderNode.responder
                    // A viewport size of (-1, -1) marks a responder that has not been placed yet,
                    // so no offset can be computed.
                    if (responder.viewportSize == IntSize(-1, -1)) {
                        throwIllegalStateException("Expected BringIntoViewRequester to not be used before parents are placed.")
                    }
                    localRect.translate(-responder.relocationOffset(localRect, responder.viewportSizeOrZero, 0L))
                } else {
                    null
                }
            }
            5 -> {
                val sheetState = this.first as SheetState
                val coroutineScope = this.second as CoroutineScope
                val sheetState2 = this.third as SheetState
                // Only launches the expand when the sheet's confirm callback accepts Expanded; the
                // result is true either way.
                if (sheetState.anchoredDraggableState.confirmValueChange.invoke(SheetValue.Expanded) as Boolean) {
                    coroutineScope.launch { sheetState2.expand() }
                }
                return true
            }
            6 -> {
                val tooltipStateImpl = this.first as TooltipStateImpl
                val coroutineScope2 = this.second as CoroutineScope
                val tooltipShouldBeShownByCurrentActivityState = this.third as MutableState<Boolean>
                if (tooltipStateImpl.isVisible) {
                    // The dismiss runs on the coroutine scope, but the shown-state flag is cleared
                    // right away, before the dismissal finishes.
                    coroutineScope2.launch { tooltipStateImpl.dismiss() }
                    tooltipShouldBeShownByCurrentActivityState.value = false
                }
            }
            7 -> {
                val gapAnchor = this.first as GapAnchor?
                val slotWriter = this.second as SlotWriter
                val operationErrorContext = this.third as OperationErrorContext
                // Moves the writer forward or back by the distance to the anchor's group, so the
                // trace is built from the group where the failing operation sits.
                if (gapAnchor != null) {
                    slotWriter.advanceBy(slotWriter.anchorIndex(gapAnchor) - slotWriter.currentGroup)
                }
                val buildTrace = slotWriter.buildTrace(null, slotWriter.currentGroup, null)
                // The last writer frame's group offset replaces the offset on the first frame of
                // the operation context's trace, keeping that frame's group key. The result lists
                // writer frames first, then the adjusted context frames.
                val nearestGroupKey = (buildTrace.lastOrNull() as ComposeStackTraceFrame?)?.groupOffset
                var buildStackTrace = operationErrorContext.buildStackTrace(nearestGroupKey)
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
                // Cancels the awaiter, then retries a compare-and-set loop until it wins against
                // concurrent writers.
                awaiter.cancel()
                val atomicInt = shapeRuler.paragraphBidi as AtomicInt
                val i = intRef.element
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
                // Creates the ruler scope map on first use and caches one resettable scope per
                // ruler, so repeated calls for the same ruler reuse one scope.
                val map = nativePattern._rulerScopes
                        ?: MutableScatterMap<VerticalRuler, LookaheadCapablePlaceable.ResettableRulerScope>()
                            .also { nativePattern._rulerScopes = it }
                var rulerScope =
                    map[shapeRuler2] as LookaheadCapablePlaceable.ResettableRulerScope?
                if (rulerScope == null) {
                    rulerScope =
                        LookaheadCapablePlaceable.ResettableRulerScope(nativePattern)
                    map[shapeRuler2] = rulerScope
                }
                // Reset before the block runs, so the flag reports coordinate access made during
                // this call only.
                rulerScope.coordinatesAccessed = false
                function1.invoke(rulerScope, shapeRuler2)
            }
            10 -> {
                val function12 = this.first as (ReusableGraphicsLayerScope) -> Any
                val nodeCoordinator = this.second as NodeCoordinator
                val booleanRef = this.third as Ref.BooleanRef
                // The layer block writes into one shared graphics layer scope; shape, clip and
                // outline bounds are then compared against the values cached on the coordinator.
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
                // Tells the caller through the ref whether the outline bounds moved, apart from
                // whether shape or clip changed.
                booleanRef.element = outlineChanged
                if (shapeChanged || clipChanged || outlineChanged) {
                    nodeCoordinator.lastShape = reusableGraphicsLayerScope.shape
                    nodeCoordinator.lastClip = reusableGraphicsLayerScope.clip
                    val outline = reusableGraphicsLayerScope.outline
                    // With no outline, both cached bound fields fall back to Rect.Zero.
                    val outlineRect = if (outline == null) Rect.Zero else outline.bounds
                    nodeCoordinator.graphicsOutlineBoundsCache = outlineRect
                    val outline2 = reusableGraphicsLayerScope.outline
                    val bounds =
                        if (outline2 == null) null else roundToIntRect(outline2.bounds)
                    // The outline bounds go through roundToIntRect and back to floats, so this
                    // cache holds whole-number edges.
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
                    // Semantics are invalidated only after an earlier run of the block, and only
                    // when the clip changed or the clip is on and the shape changed. Because the
                    // flag is set afterwards, the first run never invalidates.
                    if (nodeCoordinator.wasLayerBlockInvoked && (clipChanged || (nodeCoordinator.lastClip && shapeChanged))) {
                        nodeCoordinator.layoutNode.invalidateSemantics()
                    }
                }
                nodeCoordinator.wasLayerBlockInvoked = true
            }
            11 -> {
                val view = this.first as AbstractComposeView
                val pruner = this.second as View.OnAttachStateChangeListener
                val pruner2 = this.third as PoolingContainerListener
                // Detaches both the attach-state listener and the pooling-container listener from
                // the view, so neither fires after this runs.
                view.removeOnAttachStateChangeListener(pruner)
                getPoolingContainerListenerHolder(view).listeners.remove(pruner2)
            }
        }
        return Unit
    }

}
