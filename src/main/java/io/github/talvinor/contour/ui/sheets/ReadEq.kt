package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.EqByEarJson
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts

/**
 * EQ text read as the model reads a file: the JSON form when it starts with a brace, Filters.txt
 * text otherwise, with what was skipped. Text that can't be read gives no bands.
 */
internal fun readEq(text: String): Pair<ImportedEq, UiText?> {
    val eq = runCatching {
        if (text.trimStart().startsWith("{")) EqByEarJson.parse(text) else ApoText.parse(text)
    }.getOrElse { ImportedEq(emptyList(), null) }
    return Pair(eq, if (eq.notes.isEmpty()) null else coreTexts(eq.notes))
}
