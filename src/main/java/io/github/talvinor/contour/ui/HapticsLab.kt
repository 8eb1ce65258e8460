package io.github.talvinor.contour.ui

import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The haptics lab: the level setting over HapticsLabContent, whose lines say what the phone's
 * vibrator can do and whose rows play each effect once.
 */
@Composable
fun HapticsLab(onClose: () -> Unit) {
    val haptics = LocalHaptics.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
        listOf(
            "API ${Build.VERSION.SDK_INT}, vibrator ${vibrator?.hasVibrator() == true}",
            "amplitude control ${vibrator?.hasAmplitudeControl() == true}",
        )
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            HapticsRow(
                72.dp,
                Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            )
            Box(Modifier.weight(1f)) {
                HapticsLabContent(items, onClose, haptics, scope, 1)()
            }
        }
    }
}

/** One lab button: [text] on an outlined button that calls [onClick]. */
@Composable
fun LabButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.padding(end = 4.dp).testTag("lab_$text")) {
        Text(text)
    }
}

/**
 * The buttons of one lab row, by [kind]: 0 gain, 1 frequency and node, 2 preamp and DAC
 * settings, 3 Q, anything else the sweeps of pages, library and segmented controls.
 */
fun HapticPreviewButtons(haptics: Haptics, kind: Byte): @Composable FlowRowScope.() -> Unit = when (kind) {
    0.toByte() -> gainLabRow(haptics)
    1.toByte() -> freqLabRow(haptics)
    2.toByte() -> ampDacLabRow(haptics)
    3.toByte() -> qLabRow(haptics)
    else -> sweepLabRow(haptics)
}

/**
 * The HOLD TO SEND row: the grain of a hold, the sent and failed endings, and a whole hold (the
 * grains in [scope], then the sent ending). [kind] is the row's place in the lab (5), nothing more.
 */
@Suppress("UNUSED_PARAMETER")
fun HoldToSendButtons(scope: CoroutineScope, haptics: Haptics, kind: Byte): @Composable FlowRowScope.() -> Unit = {
    LabButton("hold grain", HapticPreview(haptics, 28))
    LabButton("sent", HapticPreview(haptics, 10))
    LabButton("failed", HapticPreview(haptics, 18))
    LabButton("hold and send") {
        scope.launch {
            repeat(5) {
                HapticPreview(haptics, 24)()
                delay(120)
            }
            HapticPreview(haptics, 10)()
        }
    }
}
