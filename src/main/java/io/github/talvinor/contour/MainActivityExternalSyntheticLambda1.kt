/*
 * Maps one input to display text by classId: 0 formats the default profile name from an Int, 1
 * resolves a UiText against the context, and 2 or any other id passes a String through
 * CoreText.translateResetLine. Each branch casts its input, so an input of the wrong type throws
 * ClassCastException.
 */
package io.github.talvinor.contour

import android.content.Context
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText

public class MainActivityExternalSyntheticLambda1(
    public final val context: Context,
    public final val classId: Byte
) : Function1<Any?, Any?> {
    override fun invoke(text: Any?): Any? {
        val string: String
        when (this.classId.toInt()) {
            0 -> {
                string = context.getString(R.string.profile_default_name, text as Int)
            }

            1 -> {
                text as UiText
                string = text.resolve(this.context)
            }

            2 -> {
                text as String
                string = CoreText.translateResetLine(this.context, text)
            }

            else -> {
                text as String
                string = CoreText.translateResetLine(this.context, text)
            }
        }
        return string
    }
}
