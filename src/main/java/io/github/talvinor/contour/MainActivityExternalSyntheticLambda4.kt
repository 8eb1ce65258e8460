/*
 * Hosts the activity's Compose content and picks its job by classId. Id 0 builds the theme root:
 * it decides dark mode, restyles the system bars, derives a capped Density from the window width
 * and optional emulation, and provides haptics. It then composes a second instance with id 1
 * inside all of that. Any other id reads state, clearing callbacks and start methods off
 * MainActivity and hands them to ContourApp.
 */
package io.github.talvinor.contour

import android.content.res.Configuration
import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourApp
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

public class MainActivityExternalSyntheticLambda4(
    public final val activity: MainActivity,
    public final val classId: Byte
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (this.classId.toInt()) {
            0 -> {
                // Theme root: dark mode, system bar style and a density adapted to the window width
                    val model: AppModel = activity.model
                    // loading is the key of the effect below, so the startup review runs on first
                    // composition and runs again each time loading changes.
                    val loading = model.loading
                    val rememberedValue: Any?
                    LaunchedEffect(loading) { StartupTasks().reviewExtras(activity) }
                    val forcedDark: Boolean? = activity.forcedDark
                    val dark: Boolean
                    // With no forced setting, dark follows the night-mode bits of the
                    // configuration's uiMode.
                    if (forcedDark == null) {
                        dark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    } else {
                        dark = forcedDark
                    }
                    val style: SystemBarStyle
                    if (dark) {
                        style = SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        style = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    }
                    // The effect block gets the activity and the chosen bar style. Because it is
                    // keyed on dark, it is relaunched only when dark mode flips, not on every
                    // recomposition.
                    rememberedValue = `LifecycleCoroutineScopeImpl$register$1`(activity, style, null, 3.toByte())
                    LaunchedEffect(dark, block = rememberedValue as suspend CoroutineScope.() -> Unit)
                    // Width in pixels; 0 until the window is measured
                    val width = LocalWindowInfo.current.containerSize.width
                    var density: Density? = null
                    val emulate = activity.emulate
                    if (emulate != null) {
                        // emulate holds a target width in dp and a font scale. Dividing the real
                        // pixel width by that width gives a density: for example, 1080 px / 360 =
                        // 3.0, so the layout sees a window 360 dp wide.
                        val emulatedWidth = (emulate.first as Number).toFloat()
                        val emulatedFontScale = (emulate.second as Number).toFloat()
                        // Until the width is known the real density stands, so it is never 0.
                        if (width > 0) density = Density(width / emulatedWidth, emulatedFontScale)
                    }
                    if (density == null) {
                        density = LocalDensity.current
                    }
                    // Worked example: 1080 px wide at a density of 3.0 gives min(3.0, 1080 / 411 ≈
                    // 2.63) = 2.63. An emulated width under 411 dp is therefore widened back to
                    // 411 dp. A font scale of 1.3 becomes 1.15, and smaller scales pass through
                    // unchanged.
                    val local = LocalDensity
                    // Density is capped so the window spans at least 411 dp, font scale at 1.15
                    val cappedDensity =
                        if (width > 0) Math.min(density.density, width / 411.0f) else density.density
                    val cappedFontScale = Math.min(density.fontScale, 1.15f)
                    CompositionLocalProvider(local provides Density(cappedDensity, cappedFontScale)) {
                        ContourTheme(dark) {
                            // The app's haptics, one set for the screen.
                            val haptics = remember(activity) { Haptics(activity) }
                            CompositionLocalProvider(LocalHaptics provides haptics) {
                                // Composing the id-1 instance here puts ContourApp under the
                                // capped Density, the theme and LocalHaptics. Composing it
                                // anywhere else would lose all three.
                                MainActivityExternalSyntheticLambda4(activity, 1)()
                            }
                        }
                    }
                // This return keeps the theme root from falling through to the ContourApp call
                // below.
                return
            }
        }
            val model: AppModel = activity.model
            val device: DeviceController = activity.device
            val sender: Sender = activity.sender
            val editor: DacEditor = activity.editor
            val initialPage = activity.initialPage
            val sheet: Sheet? = activity.sheetRequest
            // remember(activity) keeps one instance of each callback across recompositions, so
            // ContourApp gets stable lambdas. Each clearing callback sets the matching activity
            // field that ContourApp was handed back to null.
            val sheetCallback = remember(activity) { { activity.sheetRequest = null } }
            val incoming: Incoming? = activity.incoming
            val incomingCallback = remember(activity) { { activity.incoming = null } }
            // These bound references to the activity's start methods are remembered the same way,
            // so their identity changes only when the activity does.
            val startSaveTxt = remember(activity) { activity::startSaveTxt }
            val startBackup = remember(activity) { activity::startBackup }
            val startRestore = remember(activity) { activity::startRestore }
            ContourApp(
                model, device, sender, editor, initialPage, sheet, sheetCallback, incoming,
                incomingCallback, startSaveTxt, startBackup, startRestore,
            )
    }
}
