/*
 * Captures every argument of a parameter row and, when invoked as a composable lambda, emits
 * ParamRow with them.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.ui.kit.Scale

/** Composes [ParamRow] again with the arguments it was given. */
internal class ParamRowContent(
    private val param: Param,
    private val amount: Double,
    private val checked: Boolean,
    private val scale: Scale,
    private val onAction: () -> Unit,
    private val locked: Boolean,
    private val label: String,
    private val onChange: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Arguments are passed positionally, so the field order must match ParamRow's parameter
        // list.
        ParamRow(param, amount, checked, scale, onAction, locked, label, onChange)
    }
}
