package io.github.talvinor.contour.usb

import kotlin.math.max

/** Counts finished steps out of [total] and reports progress as a fraction
 *  that stays below 1. */
private class Steps(private val total: Int, private val report: ((Float) -> Unit)?) {
    private var done = 0
    fun tick() {
        done += 1
        // The denominator stays above done, so total 4 reports 0.25, 0.5, 0.75, 0.8.
        report?.invoke(done.toFloat() / max(total, done + 1))
    }
}
