package io.github.talvinor.contour.ui

import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuSpec
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextKt
import androidx.compose.material3.`TextKt$$ExternalSyntheticLambda5`
import androidx.compose.runtime.`ComposerKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.text.TextStyle
import androidx.core.os.BundleKt

import io.github.talvinor.contour.R

// Composable content slots used by ContourApp; classId selects which one is rendered.
class ContourAppLambda0(
    private val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * p1 is the slot's receiver or argument, p2 the composer and p3 the change flags. A classId
     * that doesn't match the argument types throws ClassCastException at the casts below.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        val companion = Modifier.Companion
        when (classId.toInt()) {
            0 -> {
                val impl = p1 as SnackbarHostState.SnackbarDataImpl
                val composer = p2 as GapComposer
                var changed = p3 as Int
                // When bits 0x6 are zero, the caller gave no change information for impl, so the
                // composer compares it itself. 4 marks it changed and 2 marks it the same.
                if ((changed and 6) == 0) {
                    changed = changed or if (composer.changed(impl)) 4 else 2
                }
                // The body is skipped only when the flags masked with 0x13 equal 18, which means
                // impl is reported unchanged. skipToGroupEnd then keeps the previous output.
                if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
                    // One shape feeds both lift and the Snackbar, so the lifted outline matches
                    // the container's corners.
                    val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(20.0f)
                    val actionLabel = impl.visuals.actionLabel
                    // Only 16 of horizontal padding is given. Mask 2 leaves the vertical argument
                    // at its default.
                    val modifier = ThemeKt.lift(
                        OffsetKt.`padding_VpY3zN4$default`(companion, 16.0f, 0.0f, 2),
                        shape, Lift.HERO, composer, 0
                    )
                    val surface2 = ThemeKt.getPal(composer).surface2
                    val text = ThemeKt.getPal(composer).text
                    // With a null action the Snackbar draws no action button, so a missing
                    // actionLabel hides it.
                    val action: ComposableLambdaImpl?
                    if (actionLabel == null) {
                        // Each branch opens and closes its own replace group with a distinct key.
                        // This keeps remembered slots aligned when a label appears or goes away
                        // between compositions.
                        composer.startReplaceGroup(-437457853)
                        composer.end(false)
                        action = null
                    } else {
                        composer.startReplaceGroup(-437440275)
                        // The fixed key lets the same remembered lambda be found again on
                        // recomposition, rather than a new one being built each time.
                        action = Expect_jvmKt.rememberComposableLambda(
                            -946441707,
                            `TextKt$$ExternalSyntheticLambda5`(impl, actionLabel, 20.toByte()), composer
                        )
                        composer.end(false)
                    }
                    // The message content lambda has its own key, separate from the action's, so
                    // the two remembered entries never collide.
                    ButtonKt.Snackbar_eQBnUkQ(
                        modifier, action, null, shape, surface2, text, 0L, 0L,
                        Expect_jvmKt.rememberComposableLambda(
                            -1321001025,
                            `ComposerKt$$ExternalSyntheticLambda0`(impl, 26.toByte()), composer
                        ),
                        composer, 805306368, 396
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val colors = p1 as ContextMenuColors
                val composer = p2 as GapComposer
                var changed = p3 as Int
                // This uses the same change check as slot 0, applied to the menu colors.
                if ((changed and 6) == 0) {
                    changed = changed or if (composer.changed(colors)) 4 else 2
                }
                if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
                    // This draws a divider line: full width, DividerHeight tall, filled with
                    // iconColor. Mask 1 leaves horizontal padding at its default and pads only
                    // vertically.
                    BoxKt.Box(
                        ScrollKt.background_bw27NRU(
                            SizeKt.height_3ABfNKs(
                                SizeKt.fillMaxWidth(
                                    OffsetKt.`padding_VpY3zN4$default`(
                                        companion, 0.0f, ContextMenuSpec.DividerVerticalPadding, 1
                                    ), 1.0f
                                ), ContextMenuSpec.DividerHeight
                            ),
                            colors.iconColor, ColorKt.RectangleShape
                        ), composer, 0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // These slots don't check their receiver for changes. The body is skipped only
                // when the flags masked with 0x11 equal 16.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Resource text with the accent color and segment style. The other
                    // resource-backed labels below follow this pattern.
                    val string = BundleKt.stringResource(R.string.action_retry, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).accent, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val string = BundleKt.stringResource(R.string.library_save_all, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).accent, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Cancel uses textDim, which sets it apart from the accent-colored actions.
                    val string = BundleKt.stringResource(R.string.action_cancel, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).textDim, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Same content as slot 4.
            5 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val string = BundleKt.stringResource(R.string.action_cancel, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).textDim, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Slots 6 to 14 show fixed English literals with the default color and style,
                    // not resource strings.
                    TextKt.Text_Nvy7gAk("Haptics", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Licences", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Ask for USB permission", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        null, composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Read from DAC", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            10 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Send test: band 1 -0.5 dB", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0,
                        0, null, composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            11 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Restore flat", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            12 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Write", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            13 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Cancel", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            14 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk("Close", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            15 -> {
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val string = BundleKt.stringResource(R.string.action_close, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).accent, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Slots 16 and 17 are identical plain dividers for lazy list items.
            16 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    ButtonKt.HorizontalDivider_9IZ8Weo(null, 0.0f, 0L, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            17 -> {
                p1 as LazyItemScopeImpl
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    ButtonKt.HorizontalDivider_9IZ8Weo(null, 0.0f, 0L, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            18 -> {
                // Unlike the row labels, this slot runs in a BoxScope and passes different
                // trailing arguments to Text.
                p1 as BoxScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val string = BundleKt.stringResource(R.string.library_reorder_profiles, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).accent, 0L, null, 0L, null, 0L, 0, false,
                        1, 0, segment, composer, 0, 24576, 114682)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // Any classId outside 0..18 lands here and renders the cancel label. The first
                // argument must then be a RowScope, or the cast throws.
                p1 as RowScope
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val string = BundleKt.stringResource(R.string.action_cancel, composer)
                    val segment: TextStyle = Type.segment
                    TextKt.Text_Nvy7gAk(string, null, ThemeKt.getPal(composer).textDim, 0L, null, 0L, null, 0L, 0, false,
                        0, 0, segment, composer, 0, 0, 131066)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Every slot returns Unit, because they only emit UI.
        return Unit
    }
}
