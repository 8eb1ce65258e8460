/*
 * Wraps one of two composable calls behind a single Function2 type, chosen by classId. A value of
 * 0 calls ChoiceButton with a setting, a nullable selection and a callback; any other value calls
 * BoxWithConstraints with a modifier, an alignment and content.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.native_.DacSetting

class DacScreenKtExternalSyntheticLambda28(private val any: Any?, private val any2: Any?, private val any3: Function<*>, n: Int, private val classId: Byte) : Function2<Any?, Any?, Unit> {
    /**
     * Only the low 16 bits of n are kept; bit 0 is set on them before either call.
     */
    private val changedFlags: Short = n.toShort()

    /**
     * The arguments are cast to the types the chosen branch needs, and a value of another type
     * throws ClassCastException; the second parameter is not used.
     */
    override fun invoke(gapComposer: Any?, n: Any?) {
        when (classId.toInt()) {
            0 -> DacScreenKt.ChoiceButton(any as DacSetting, any2 as Int?, any3 as () -> Unit, gapComposer as GapComposer, Updater.updateChangedFlags(changedFlags.toInt() or 0b1))
            else -> OffsetKt.BoxWithConstraints(any as Modifier, any2 as Alignment, any3 as ComposableLambdaImpl, gapComposer as GapComposer, Updater.updateChangedFlags(changedFlags.toInt() or 0b1))
        }
    }
}
