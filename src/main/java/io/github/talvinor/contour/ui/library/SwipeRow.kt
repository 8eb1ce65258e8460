package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.SwipeFeel
import io.github.talvinor.contour.ui.pal
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Width of one action slot behind a row. */
private val SLOT = 96.dp

/** How far short of the row's width a full swipe arms. */
private val FULL_MARGIN = 48.dp

/**
 * The offset at which a full swipe arms: [margin] short of the row's [width], and never before
 * the revealed actions [reveal] plus the margin.
 */
internal fun fullAt(margin: Float, width: MutableIntState, reveal: Float): Float =
    maxOf(reveal + margin, width.intValue - margin)

/** The per-move update of a swipe: the haptic texture of [SwipeFeelTick]. */
internal fun swipeUpdate(
    fromRight: Boolean,
    reveal: MutableState<Float>,
    revealLeft: MutableState<Float>,
    feel: SwipeFeel,
    offset: MutableFloatState,
    fullMargin: Float,
    width: MutableIntState,
    fullSwipeStart: MutableState<Float?>,
): () -> Unit = SwipeFeelTick(fromRight, reveal, revealLeft, feel, offset, fullMargin, width, fullSwipeStart)

/** Animates [offset] to [target] in [scope], replacing the animation held in [anim]. */
internal fun animateTo(scope: CoroutineScope, anim: MutableState<Job?>, offset: MutableFloatState, target: Float) {
    anim.value?.cancel()
    anim.value = scope.launch {
        Animatable(offset.floatValue).animateTo(target, tween(220)) { offset.floatValue = value }
    }
}

/** The settle's name for [animateTo]. */
internal fun animateSwipeTo(scope: CoroutineScope, anim: MutableState<Job?>, offset: MutableFloatState, target: Float) =
    animateTo(scope, anim, offset, target)

/**
 * One library row that swipes open: a leftward drag shows [startActions] at the trailing edge, a
 * rightward one [endActions] at the leading edge. A full swipe runs [onSync] (trailing) or the first
 * end action (leading). Tap runs [onClick], long press [onLongClick]; a null [profile] is the
 * new-profile slot. [editing] (reorder) takes the gestures away.
 */
@Composable
internal fun SwipeRow(
    profile: Profile?,
    isCurrent: Boolean,
    isSelected: Boolean,
    side: Side,
    onSwipe: (Side) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSync: () -> Unit,
    startActions: List<RowAction>,
    offsets: HashMap<String, Float>,
    shape: RoundedCornerShape,
    showDivider: Boolean,
    color: Color,
    actionColor: Color = pal.surface2,
    endActions: List<RowAction>? = null,
    onEdit: (() -> Unit)? = null,
    archived: Boolean = false,
    pulse: Int = 0,
    onFlashConsumed: () -> Unit = {},
    bands: List<Band> = emptyList(),
    canRevert: Boolean = false,
    shelfForm: ShelfForm,
    fx: RowFx? = null,
    isFirst: Boolean = false,
    editing: Boolean = false,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
) {
    val p = pal
    val key = profile?.id ?: "library-new-slot"
    val density = LocalDensity.current
    val haptics = LocalHaptics.current
    val scope = rememberCoroutineScope()
    val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    val width = remember { mutableIntStateOf(0) }
    val offset = remember { ParcelableSnapshotMutableFloatState(offsets[key] ?: 0f) }
    SideEffect { offsets[key] = offset.floatValue }
    val ends = endActions.orEmpty()
    // Restore needs a sent EQ that differs from the profile's.
    val shownEnds = if (canRevert) ends else ends.filter { it.tag != "restore_sent" }
    val reveal = remember { mutableStateOf(0f) }
    reveal.value = with(density) { SLOT.toPx() } * startActions.size
    val revealLeft = remember { mutableStateOf(0f) }
    revealLeft.value = with(density) { SLOT.toPx() } * shownEnds.size
    val openNow = remember { mutableStateOf(side) }
    openNow.value = side
    val longPress = remember { mutableStateOf(onLongClick) }
    longPress.value = onLongClick
    val setOpen = remember { mutableStateOf(onSwipe) }
    setOpen.value = onSwipe
    val tap = remember { mutableStateOf(onClick) }
    tap.value = onClick
    val full = remember { mutableStateOf(onSync) }
    full.value = onSync
    val fullLeft = remember { mutableStateOf({ false }) }
    fullLeft.value = { shownEnds.firstOrNull()?.run?.invoke() != null }
    val hasLeft = remember { mutableStateOf(false) }
    hasLeft.value = shownEnds.isNotEmpty()
    val anim = remember { mutableStateOf<Job?>(null) }
    val handler = remember(editing, sign) {
        SwipeRowPointerHandler(
            editing, openNow, haptics, longPress, setOpen, tap, mutableStateOf({}), sign, reveal, revealLeft,
            scope, full, fullLeft, offset, mutableStateOf(false), hasLeft, anim, mutableStateOf(null), width,
            with(density) { FULL_MARGIN.toPx() }, Animatable(0f), Animatable(0f),
        )
    }
    // The row follows the side its owner gives it, e.g. closing when another row opens.
    LaunchedEffect(side, reveal.value, revealLeft.value) {
        SwipeRowSettle(side, reveal.value, revealLeft.value, offset, scope, anim).invoke(this)
    }
    val select = remember(offset) { RowActionSelect(setOpen, offset, 0) }
    val rowCoords = LocalRowCoords.current
    // The reorder's lift, tilt and slide are drawn on the row's layer; its place stays put.
    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { rowCoords?.set(key, it.boundsInRoot()) }
            .zIndex(fx?.z ?: 0f)
            .graphicsLayer {
                if (fx != null) {
                    translationY = fx.dy
                    rotationZ = fx.rot
                    scaleX = fx.sx
                    scaleY = fx.sy
                    shadowElevation = fx.shadow
                    transformOrigin = TransformOrigin(fx.pivotX, 0.5f)
                }
            },
    ) {
        Box(Modifier.fillMaxWidth().height(72.dp).onSizeChanged { width.intValue = it.width }) {
            // The actions behind the row: end actions at the leading edge, start actions at the
            // trailing edge, each shown only while its side is pulled open.
            Row(Modifier.matchParentSize().background(actionColor, shape)) {
                if (offset.floatValue * sign > 0f || side == Side.LEFT) {
                    shownEnds.forEach { ActionSlot(it) { select(it) } }
                }
                Spacer(Modifier.weight(1f))
                if (offset.floatValue * sign < 0f || side == Side.RIGHT) {
                    startActions.forEach { ActionSlot(it) { select(it) } }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                    .background(color, shape)
                    .pointerInput(handler, handler)
                    .testTag("library_row_$key")
                    .semantics {
                        selected = isSelected
                        // A row moves one place up or down without a drag, as the reorder lands it.
                        customActions = listOfNotNull(
                            onMoveUp?.let { CustomAccessibilityAction("Move up") { it(); true } },
                            onMoveDown?.let { CustomAccessibilityAction("Move down") { it(); true } },
                        )
                    }
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (profile == null) {
                    Icon(Icons.Rounded.Add, null, tint = p.textDim)
                } else {
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, color = if (archived) p.textDim else p.text, style = Type.rowName, maxLines = 1)
                        if (profile.subtitle.isNotEmpty()) {
                            Text(profile.subtitle, color = p.textMute, style = Type.sub, maxLines = 1)
                        }
                    }
                    if (isSelected) Text("\u2713", Modifier.testTag("library_selected_$key"), color = p.accent)
                    if (isCurrent) Text("\u25cf", Modifier.padding(start = 8.dp).testTag("library_current_$key"), color = p.accent)
                }
            }
            // Rows are 72dp from divider to divider, the pitch the reorder counts in.
            if (showDivider) {
                HorizontalDivider(Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp), color = p.track)
            }
        }
    }
}

/** One action slot behind a row: its icon over its label. */
@Composable
private fun ActionSlot(action: RowAction, onClick: () -> Unit) {
    val label = stringResource(action.labelRes)
    Column(
        Modifier.width(SLOT).fillMaxHeight().clickable(onClickLabel = stringResource(action.descriptionRes), onClick = onClick)
            .testTag("row_action_${action.tag}"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(action.icon, null, tint = pal.text)
        Text(label, color = pal.textDim, style = Type.label)
    }
}
