/*
 * Lays out three buttons inside a FlowRow. Probe calls onFirst directly, while the other two get
 * remembered click handlers built from their callbacks and the shared state.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.talvinor.contour.GapComposerLambda
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.usb.DeviceController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Three device action buttons; the second and third are disabled while the protocol is experimental or native, respectively. */
class ProtocolButtons(
    private val onFirst: () -> Unit, private val enabled: Boolean,
    private val onSecond: FunctionReferenceImpl,
    private val controller: DeviceController,
    private val onThird: FunctionReferenceImpl,
    private val state: MutableState<Pair<String, FunctionReferenceImpl>?>,
) {
    /**
     * As a FlowRowScope extension, this can only be called with a FlowRowScope receiver, so the
     * buttons join the surrounding flow layout.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // When enabled is false, every button is disabled whatever the protocol flags say.
        Button(onClick = onFirst, enabled = enabled) {
            Text("Probe")
        }
        // The handler is kept across recompositions and rebuilt only when onSecond changes; it is
        // passed kind 3.
        val onSecondClick: () -> Unit = remember(onSecond) {
            AppModelLambda5(onSecond, state, 3.toByte()).let { body -> { body(); Unit } }
        }
        Button(onClick = onSecondClick, enabled = enabled && !controller.protocol.experimental) {
            Text("Experimental")
        }
        // Keyed on both controller and onThird, so a new controller also rebuilds this handler; it
        // is passed kind 15.
        val onThirdClick: () -> Unit = remember(controller, onThird) {
            GapComposerLambda(controller, onThird, state, 15.toByte()).let { body -> { body(); Unit } }
        }
        Button(onClick = onThirdClick, enabled = enabled && !controller.protocol.native) {
            Text("Native")
        }
    }
}
