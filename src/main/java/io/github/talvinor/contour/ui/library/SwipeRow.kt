package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Dsp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.SwipeFeel
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.tune.PlotMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Width of one action slot behind a row. */
private val SLOT = 96.dp

/** How far short of the row's width a full swipe arms. */
private val FULL_MARGIN = 48.dp

/** How far the swipe hint's first hop pulls a row open. */
private val HOP = 40.dp

/** The gain a row's curve spans above and below its middle line, in dB. */
private const val CURVE_DB = 12.0

/**
 * The swipe hint: the row [id] hops open and back each time [count] grows
 * ([LibraryScreenNudgeEffect] counts), to show that rows swipe.
 */
internal class SwipeHint(val id: String?, val count: Int)

/** The library's swipe hint, as [LibraryScreen] provides it. */
internal val LocalSwipeHint = staticCompositionLocalOf<SwipeHint?> { null }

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
    val nudging = remember { mutableStateOf(false) }
    val fullSwipeStart = remember { mutableStateOf<Float?>(null) }
    val fullMargin = with(density) { FULL_MARGIN.toPx() }
    // The full swipe's arm on each side: 0 at rest, springing to 1 while a drag would run it.
    val arm = remember { Animatable(0f) }
    val armLeft = remember { Animatable(0f) }
    val handler = remember(editing, sign) {
        SwipeRowPointerHandler(
            editing, openNow, haptics, longPress, setOpen, tap, mutableStateOf({}), sign, reveal, revealLeft,
            scope, full, fullLeft, offset, nudging, hasLeft, anim, fullSwipeStart, width,
            fullMargin, arm, armLeft,
        )
    }
    // A drag crossing the full-swipe point snaps (and ticks back out of it), springing the arm.
    LaunchedEffect(fullMargin, haptics) {
        SwipeRowFullSwipeCollector(reveal, offset, fullMargin, width, fullSwipeStart, haptics, arm, 0).invoke(this)
    }
    LaunchedEffect(fullMargin, haptics) {
        SwipeRowFullSwipeCollector(revealLeft, offset, fullMargin, width, fullSwipeStart, haptics, armLeft, 1).invoke(this)
    }
    // The swipe hint: the hinted row hops each time the library counts a nudge.
    val hint = LocalSwipeHint.current
    val nudge = if (hint != null && hint.id == key) hint.count else 0
    val hop = with(density) { HOP.toPx() }
    LaunchedEffect(nudge) { swipeRowNudge(nudge, editing, openNow.value, offset, anim, hop, nudging) }
    // The flash of a row just sent: each new [pulse] lights the row and fades, then is handed back.
    val flash = remember { Animatable(0f) }
    val flashConsumed = rememberUpdatedState(onFlashConsumed)
    LaunchedEffect(pulse) {
        if (pulse != 0) {
            flash.snapTo(1f)
            flash.animateTo(0f, tween(900))
            flashConsumed.value()
        }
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
                    transformOrigin = TransformOrigin(fx.pivotX, 0.5f)
                }
            }
            // Its shadow grows from the card's (ShadowElevationLambda, ShadowOffsetLambda) and
            // shows as far as fx.shadow lifts it.
            .then(
                if (fx == null) Modifier else Modifier.dropShadow(shape) {
                    radius = ShadowElevationLambda(fx)().dp.toPx()
                    this.offset = Offset(0f, ShadowOffsetLambda(fx)().dp.toPx())
                    this.color = p.shadow
                    alpha = p.shadowAlpha * fx.shadow
                },
            ),
    ) {
        Box(Modifier.fillMaxWidth().height(72.dp).onSizeChanged { width.intValue = it.width }) {
            // The actions behind the row: end actions at the leading edge, start actions at the
            // trailing edge, each shown only while its side is pulled open.
            // An armed full swipe widens the side's first action over the others, as it is the
            // one the release runs.
            Row(Modifier.matchParentSize().background(actionColor, shape)) {
                if (offset.floatValue * sign > 0f || side == Side.LEFT) {
                    shownEnds.forEachIndexed { i, it -> ActionSlot(it, slotWidth(i, shownEnds.size, armLeft.value)) { select(it) } }
                }
                Spacer(Modifier.weight(1f))
                if (offset.floatValue * sign < 0f || side == Side.RIGHT) {
                    startActions.forEachIndexed { i, it -> ActionSlot(it, slotWidth(i, startActions.size, arm.value)) { select(it) } }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                    .then(
                        // A reorder's row rounds its corners as the rows part (fx.apart) and takes
                        // the lifted card's fill (fx.lifted); its divider fades as it parts.
                        if (fx != null) {
                            Modifier
                                .graphicsLayer(RowCornerShapeBlock(fx, isFirst, with(density) { BLOCK_RADIUS.toPx() }))
                                .drawBehind(RowBackgroundDraw(fx, color, p.surface, showDivider, p.track))
                        } else {
                            Modifier.background(color, shape)
                        },
                    )
                    .drawBehind { if (flash.value > 0f) drawRect(p.accent, alpha = 0.25f * flash.value) }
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
                    RowCurve(
                        bands, shelfForm, if (archived) p.textMute else p.accent,
                        Modifier.padding(start = 12.dp).size(72.dp, 36.dp).testTag("library_curve_$key"),
                    )
                    if (isSelected) Text("\u2713", Modifier.testTag("library_selected_$key"), color = p.accent)
                    if (isCurrent) Text("\u25cf", Modifier.padding(start = 8.dp).testTag("library_current_$key"), color = p.accent)
                }
            }
            // Rows are 72dp from divider to divider, the pitch the reorder counts in. A reorder's
            // row draws its own (RowBackgroundDraw).
            if (showDivider && fx == null) {
                HorizontalDivider(Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp), color = p.track)
            }
            // While the flash lasts the row says so, for a reader of the screen.
            if (flash.value > 0f) Box(Modifier.testTag("library_flash_$key"))
        }
    }
}

/** The corner radius of a library card ([BLOCK]). */
internal val BLOCK_RADIUS = 20.dp

/**
 * The width of action [i] of [n] behind a row: [SLOT] each at rest; as [arm] rises the first takes
 * up to the whole revealed width.
 */
private fun slotWidth(i: Int, n: Int, arm: Float) =
    if (i == 0) SLOT + SLOT * (n - 1) * arm else SLOT * (1f - arm)

/**
 * A row's curve: the response [Dsp] gives for the enabled [bands] over 20 Hz to 20 kHz on a log
 * scale, as the response graph draws it, within [CURVE_DB] above and below the middle line.
 */
@Composable
private fun RowCurve(bands: List<Band>, shelfForm: ShelfForm, color: Color, modifier: Modifier) {
    val grid = Dsp.DISPLAY_GRID
    val response = remember(bands, shelfForm) { Dsp.responseDb(bands.filter { it.enabled }, shelfForm, grid) }
    val line = pal.grid
    Canvas(modifier) {
        val map = PlotMap(size.width, size.height, 0f, -CURVE_DB, CURVE_DB)
        drawLine(line, Offset(0f, map.y(0.0)), Offset(size.width, map.y(0.0)), 1.dp.toPx())
        val path = Path()
        response.forEachIndexed { i, db ->
            val x = map.x(grid.hz[i])
            val y = map.y(if (db.isFinite()) db else 0.0)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(1.5.dp.toPx()))
    }
}

/** One action slot behind a row, [width] wide: its icon over its label. */
@Composable
private fun ActionSlot(action: RowAction, width: Dp, onClick: () -> Unit) {
    val label = stringResource(action.labelRes)
    Column(
        Modifier.width(width).fillMaxHeight().clickable(onClickLabel = stringResource(action.descriptionRes), onClick = onClick)
            .testTag("row_action_${action.tag}"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(action.icon, null, tint = pal.text)
        Text(label, color = pal.textDim, style = Type.label)
    }
}
