package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.usb.DacClientDispatch
import io.github.talvinor.contour.usb.DacHandle
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.DeviceControllerLogSink
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ServiceTestWriteAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The USB service screen: DebugScreenLambda45's body (status, protocol notes, read and A/B tests,
 * snapshot and write dumps, the log) over the USB-attach launcher switch and a row with the probe
 * and Close. The log is what this
 * screen's probes and tests wrote to their file since it opened. Its header buttons open the
 * haptics lab and the licences in place of the screen.
 */
@Composable
fun DebugScreen(controller: DeviceController, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { File(context.cacheDir, "service.log").apply { delete() } }
    val log = remember { mutableStateOf<List<Any?>>(emptyList()) }
    val showHapticsLab = remember { mutableStateOf(false) }
    val showLicences = remember { mutableStateOf(false) }
    val tick = remember { mutableIntStateOf(0) }
    val sink = remember(controller) { DeviceControllerLogSink(controller, file, 1) }
    val reload = { log.value = if (file.exists()) file.readLines() else emptyList() }
    if (showHapticsLab.value) {
        ActionContent({ showHapticsLab.value = false }, 0)()
        return
    }
    if (showLicences.value) {
        ActionContent({ showLicences.value = false }, 1)()
        return
    }
    val connected = controller.link == Link.CONNECTED
    // Read EQ reads the DAC again; the snapshot it sets shows in the dump.
    val onReadEq = { controller.refresh(queryDac = true) }
    // The A/B test writes one 3.5 kHz +3 dB peak and logs whether it read back as sent.
    val onAbTest: () -> Unit = {
        scope.launch {
            val test = Profile("service_ab", "A/B test", bands = listOf(Band("ab", FilterType.PEAK, 3500.0, 3.0, 1.0, true)))
            val outcome = controller.send(test)
            sink("A/B test: verified ${outcome.verified}" + (outcome.log?.let { ", $it" } ?: ""))
            reload()
        }
    }
    val writes = remember(controller) { ServiceWrites(controller, scope) { sink(it); reload() } }
    // A write the protocol buttons asked for, run once confirmed.
    val prompt = remember { mutableStateOf<Pair<String, FunctionReferenceImpl>?>(null) }
    prompt.value?.let { (question, write) ->
        AlertDialog(
            onDismissRequest = { prompt.value = null },
            confirmButton = {
                TextButton(
                    onClick = { AppModelLambda5(write, prompt, 5).invoke() },
                    modifier = Modifier.testTag("service_prompt_ok"),
                ) { ContourAppLambda0(12)(this) }
            },
            dismissButton = { TextButton(onClick = { prompt.value = null }) { ContourAppLambda0(13)(this) } },
            text = { Text(question) },
        )
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The body gets twice the room left and scrolls, so a long snapshot dump leaves the log
            // its share.
            BoxWithConstraints(Modifier.weight(1f)) {
                val room = maxHeight * 2
                Box(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Box(Modifier.height(room)) {
                        DebugScreenLambda45(
                            1, controller, controller.snapshot, controller.lastWrite, log, showHapticsLab, showLicences,
                            controller::requestPermission, connected, onReadEq, onAbTest, tick,
                        )
                    }
                }
            }
            UsbAttachRow(72.dp)
            FlowRow(
                Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val probe: () -> Unit = {
                    scope.launch {
                        controller.probe("service", file)
                        reload()
                    }
                }
                // Experimental and Native ask first (the prompt above): an EQ write test and the
                // flat EQ, both saved to the DAC's flash.
                with(
                    ProtocolButtons(
                        probe, !controller.busy && connected, writes::testBand as FunctionReferenceImpl,
                        controller, writes::flat as FunctionReferenceImpl, prompt,
                    ),
                ) { invoke() }
                TextButton(onClick = onBack) { ContourAppLambda0(14)(this) }
            }
        }
    }
}

/**
 * The service screen's two writes, run on [scope] once the prompt is confirmed: Experimental is
 * DacClientDispatch's test write (class id 1), Native ServiceTestWriteAction's flat plan (variant
 * 1). Each shows on the screen's last-write line and in what the DAC is taken to hold; a write
 * that fails or is refused goes to [log].
 */
internal class ServiceWrites(
    private val controller: DeviceController,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {
    fun testBand() = run { handle ->
        val client = controller.client
        controller.showWrite(client.withDevice(handle, true, DacClientDispatch(client, handle, 1)))
    }

    fun flat() = run { handle -> ServiceTestWriteAction(controller, 1)(handle) }

    private fun run(write: suspend (DacHandle) -> Unit) {
        val handle = controller.findDac() ?: return
        scope.launch {
            try {
                write(handle)
                controller.lastWrite?.readBack?.let { controller.snapshot = it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("service write failed: ${e.message}")
            }
        }
    }
}
