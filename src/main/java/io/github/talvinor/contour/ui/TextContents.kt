package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.R

/**
 * Plain counterpart of accentRowText, with the default colour and text style instead of the accent
 * and segment style.
 */
internal fun rowText(text: String): @Composable RowScope.() -> Unit = {
    Text(text)
}

/** Row content showing [text] in the accent colour and segment style. */
internal fun accentRowText(text: String): @Composable RowScope.() -> Unit = {
    Text(
        text,
        color = pal.accent,
        style = Type.segment,
    )
}

/** The about line of the licences list, with [name] and the source code link filled in. */
internal fun licencesAbout(name: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.licences_about, name, stringResource(R.string.source_code_url)),
        Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Fills the width like licencesAbout and licenceText, so every item lines up in one column.
 * titleSmall sets the title apart from the small body text.
 */
internal fun licenceTitle(title: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        title,
        Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A licence body in small monospace type, trimmed of surrounding whitespace. */
internal fun licenceText(text: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        text.trim(),
        Modifier.fillMaxWidth(),
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 13.sp,
    )
}

/** Single-line accent text in the segment style, for use inside a box. */
internal fun accentBoxText(text: String): @Composable BoxScope.() -> Unit = {
    Text(
        text,
        color = pal.accent,
        maxLines = 1,
        style = Type.segment,
    )
}
