package io.github.talvinor.contour

import androidx.activity.`ComponentActivity$$ExternalSyntheticLambda2`
import androidx.activity.SystemBarStyle
import androidx.compose.foundation.`BorderKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.`FocusableNode$applySemantics$1`
import androidx.compose.foundation.`FocusableNode$focusTargetNode$1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.platform.DerivedSize
import androidx.compose.ui.platform.LazyWindowInfo
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DensityImpl
import androidx.lifecycle.`LifecycleCoroutineScopeImpl$register$1`
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourApp
import io.github.talvinor.contour.ui.ThemeKtExternalSyntheticLambda4
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController

public class MainActivityExternalSyntheticLambda4(
    public final val activity: MainActivity,
    public final val classId: Byte
) : Function2<Any?, Any?, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        val empty = Composer.Empty
        when (this.classId.toInt()) {
            0 -> {
                // Theme root: dark mode, system bar style and a density adapted to the window width
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 0x01, (changed and 0x03) != 2)) {
                    val model: AppModel = activity.model
                    val loading = model.loading
                    var result: Boolean = composer.changedInstance(activity)
                    var rememberedValue: Any? = composer.rememberedValue()
                    // The effect block is rebuilt whenever the activity instance changes, so it
                    // never holds a stale activity.
                    if (result || rememberedValue === empty) {
                        rememberedValue = MainActivityOnCreate411Kt(activity, null, 0.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // Keyed on loading, so the effect restarts each time the loading value
                    // changes.
                    Updater.LaunchedEffect(composer, loading, rememberedValue as Function2<*, *, *>)
                    val forcedDark: Boolean? = activity.forcedDark
                    val dark: Boolean
                    // With no forced setting, dark follows the night-mode bits of the
                    // configuration's uiMode. Both branches open and close a replace group, so the
                    // group structure is the same either way.
                    if (forcedDark == null) {
                        composer.startReplaceGroup(-1270731114)
                        dark = (composer.consume(LocalConfiguration).uiMode and 0x30) == 32
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1270731548)
                        composer.end(false)
                        dark = forcedDark
                    }
                    val style: SystemBarStyle
                    if (dark) {
                        style = SystemBarStyle(2, `BorderKt$$ExternalSyntheticLambda1`(2.toByte()))
                    } else {
                        style = SystemBarStyle(1, `BorderKt$$ExternalSyntheticLambda1`(1.toByte()))
                    }
                    // The system-bar effect is rebuilt when the activity or the style changes, and
                    // it restarts whenever dark flips.
                    result = composer.changedInstance(activity) or composer.changedInstance(style)
                    rememberedValue = composer.rememberedValue()
                    if (result || rememberedValue === empty) {
                        rememberedValue = `LifecycleCoroutineScopeImpl$register$1`(activity, style, null, 3.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    Updater.LaunchedEffect(composer, dark, rememberedValue as Function2<*, *, *>)
                    val current = composer.consume(LocalWindowInfo) as LazyWindowInfo
                    var containerSize = current._containerSize
                    // The container size is created only once. The initializer is cleared after
                    // use, and a missing or null result falls back to DerivedSize.Zero.
                    if (containerSize == null) {
                        val onInitializeContainerSize = current.onInitializeContainerSize
                        var size = onInitializeContainerSize?.invoke() as DerivedSize?
                        if (size == null) {
                            size = DerivedSize.Zero
                        }
                        containerSize = Updater.`mutableStateOf$default`(size)
                        current._containerSize = containerSize
                        current.onInitializeContainerSize = null
                    }
                    // Width in pixels, packed in the upper 32 bits
                    val width = ((containerSize.value as DerivedSize).pxSize shr 32).toInt()
                    var density: Density? = null
                    val emulate = activity.emulate
                    // Emulation sets the density so the window spans the emulated width in dp. For
                    // example, 1080 px with an emulated width of 360 gives a density of 3.0.
                    if (emulate != null) {
                        val emulatedWidth = (emulate.first as Number).toFloat()
                        val emulatedFontScale = (emulate.second as Number).toFloat()
                        density = DensityImpl(width / emulatedWidth, emulatedFontScale)
                    }
                    // The two branches use different group keys, so switching between emulated and
                    // real density replaces the group.
                    if (density == null) {
                        composer.startReplaceGroup(-1270716568)
                        density = composer.consume(LocalDensity)
                    } else {
                        composer.startReplaceGroup(-1270719513)
                    }
                    composer.end(false)
                    // Example: 1080 px at density 3.0 is capped to 1080 / 411 ≈ 2.63, so the
                    // window spans 411 dp. A zero width leaves the density unchanged. A font scale
                    // of 1.3 becomes 1.15.
                    val local = LocalDensity
                    // Density is capped so the window spans at least 411 dp, font scale at 1.15
                    val cappedDensity =
                        if (width > 0) Math.min(density.density, width / 411.0f) else density.density
                    val cappedFontScale = Math.min(density.fontScale, 1.15f)
                    Updater.CompositionLocalProvider(
                        local provides DensityImpl(cappedDensity, cappedFontScale),
                        rememberComposableLambda(-820406463, ThemeKtExternalSyntheticLambda4(dark, activity), composer),
                        composer,
                        56
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
        // Every id other than 0 renders the main app UI.
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 0x01, (changed and 0x03) != 2)) {
            val model: AppModel = activity.model
            val device: DeviceController = activity.device
            val sender: Sender = activity.sender
            val editor: DacEditor = activity.editor
            val initialPage = activity.initialPage
            val sheet: Sheet? = activity.sheetRequest
            // Each callback below is remembered per activity instance, so recomposition reuses it
            // until the activity changes.
            var result: Boolean = composer.changedInstance(activity)
            var rememberedValue: Any? = composer.rememberedValue()
            if (result || rememberedValue === empty) {
                rememberedValue = `ComponentActivity$$ExternalSyntheticLambda2`(activity, 6.toByte())
                composer.updateRememberedValue(rememberedValue)
            }
            val sheetCallback = rememberedValue as () -> Unit
            val incoming: Incoming? = activity.incoming
            result = composer.changedInstance(activity)
            rememberedValue = composer.rememberedValue()
            if (result || rememberedValue === empty) {
                rememberedValue = `ComponentActivity$$ExternalSyntheticLambda2`(activity, 7.toByte())
                composer.updateRememberedValue(rememberedValue)
            }
            val incomingCallback = rememberedValue as () -> Unit
            result = composer.changedInstance(activity)
            rememberedValue = composer.rememberedValue()
            if (result || rememberedValue === empty) {
                rememberedValue = `FocusableNode$focusTargetNode$1`(
                    2, activity, MainActivity::class.java, "startSaveTxt",
                    "startSaveTxt(Ljava/lang/String;Ljava/lang/String;)V", 0, 1.toByte()
                )
                composer.updateRememberedValue(rememberedValue)
            }
            val startSaveTxt = rememberedValue as (String, String) -> Unit
            result = composer.changedInstance(activity)
            rememberedValue = composer.rememberedValue()
            if (result || rememberedValue === empty) {
                rememberedValue = `FocusableNode$applySemantics$1`(
                    0, activity, MainActivity::class.java, "startBackup", "startBackup()V", 0, 4.toByte()
                )
                composer.updateRememberedValue(rememberedValue)
            }
            val startBackup = rememberedValue as () -> Unit
            result = composer.changedInstance(activity)
            rememberedValue = composer.rememberedValue()
            if (result || rememberedValue === empty) {
                rememberedValue = `FocusableNode$applySemantics$1`(
                    0, activity, MainActivity::class.java, "startRestore", "startRestore()V", 0, 5.toByte()
                )
                composer.updateRememberedValue(rememberedValue)
            }
            val startRestore = rememberedValue as () -> Unit
            ContourApp(
                model, device, sender, editor, initialPage, sheet, sheetCallback, incoming,
                incomingCallback, startSaveTxt, startBackup, startRestore, composer,
                (DacEditor.`$stable` shl 9) or 0x1000248
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
