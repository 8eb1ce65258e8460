/*
 * Adapts a Steps object to a function that ticks it on each call.
 */
package io.github.talvinor.contour.usb

class StepsTick(private val steps: DacClient.Steps, kind: Byte) : () -> Unit {
    override fun invoke() {
        steps.tick()
    }
}
