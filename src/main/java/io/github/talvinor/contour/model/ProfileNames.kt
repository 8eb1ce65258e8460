package io.github.talvinor.contour.model

import android.content.Context
import io.github.talvinor.contour.MainActivityExternalSyntheticLambda1
import io.github.talvinor.contour.R

/**
 * The names the library gives profiles: [matcher] holds the bundled examples' names, one for each
 * of [AppModel.EXAMPLES] in order; [input] gives the default name for a number; [groupValues_] is
 * the subtitle a new profile starts with.
 */
class ProfileNames(
    val matcher: List<String>,
    val input: (Int) -> String,
    val groupValues_: String,
) {
    constructor(context: Context) : this(
        listOf(
            context.getString(R.string.profile_example_warm),
            context.getString(R.string.profile_example_bass),
            context.getString(R.string.profile_example_vocal),
        ),
        { n -> MainActivityExternalSyntheticLambda1(context, 0).invoke(n) as String },
        "",
    )
}
