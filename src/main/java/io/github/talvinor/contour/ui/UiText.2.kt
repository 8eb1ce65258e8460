package io.github.talvinor.contour.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Typed UI text with deferred string resolution.
 *
 * Producers hand over resource ids, ready-made strings or joins of parts. The view resolves them
 * against the current resources via [resolve] or [asString].
 */
sealed interface UiText {
    /** A string resource with optional format args. Args may themselves be [UiText]; the nested
     * value is resolved against the same context. */
    class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText

    /** An already-composed string that is shown as it is. */
    class Core(val text: String) : UiText

    /** Parts that are each resolved separately; the non-empty ones are joined with `", "`. */
    class Joined(val parts: List<UiText>) : UiText

    /** Resolve against an explicit [context]; for call sites that keep the text as data rather
     * than rendering it immediately. */
    fun resolve(context: Context): String = when (this) {
        is Res ->
            context.getString(id, *context.resolveArgs(args))
        is Core -> text
        is Joined -> parts.map { it.resolve(context) }.filter { it.isNotEmpty() }.joinToString(", ")
    }
}

/** Resolve against the current [LocalContext]. */
@Composable
fun UiText.asString(): String = resolve(LocalContext.current)

/** Format arguments that are [UiText] are resolved to strings against the same context; every
 * other argument is passed on unchanged. */
fun Context.resolveArgs(args: List<Any?>): Array<Any?> =
    Array(args.size) { i -> (args[i] as? UiText)?.resolve(this) ?: args[i] }

/** Joins the given plain strings as [UiText.Core] parts. */
fun coreTexts(parts: List<String>): UiText.Joined = UiText.Joined(parts.map { UiText.Core(it) })
