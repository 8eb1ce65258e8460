package io.github.talvinor.contour.ui

import android.content.Context
import androidx.annotation.AnyRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import io.github.talvinor.contour.R

/**
 * A localizable string **value**. Callers describe what to show; the UI *resolves* it against the
 * current locale when rendering:
 *
 *   UiText.Plain(msg)                          // already-rendered or arbitrary text
 *   UiText.Res(R.string.key, args)             // a string resource + format args
 *   UiText.Plural(R.plurals.key, count = n, args = ...)  // a plurals resource (context.resources)
 *
 * Resource refs are `Int`s at runtime, so resolving them needs a [Context].
 */
sealed interface UiText {
    /** Render against the current configuration (locale). */
    fun resolve(context: Context): String

    /** Already-rendered, or arbitrary, text — passed through unchanged. */
    data class Plain(val text: String) : UiText {
        /**
         * The context is ignored, so this text is identical in every locale.
         */
        override fun resolve(context: Context) = text
    }

    /** A `strings.xml` resource plus optional format args (`%1$s`, `%d`, …). */
    data class Res(@AnyRes val id: Int, val args: List<Any> = emptyList()) : UiText {
        /**
         * Args go through resolveArgs with the same context before being spread as format
         * arguments.
         */
        override fun resolve(context: Context): String =
            context.getString(id, *context.resolveArgs(args))
    }

    /** A `<plurals>` resource at [count], with optional trailing format args. */
    data class Plural(@AnyRes val id: Int, val count: Int, val args: List<Any> = emptyList()) : UiText {
        /**
         * The count only chooses the plural form. A quantity shown in the text must also be passed
         * in args.
         */
        override fun resolve(context: Context): String =
            context.resources.getQuantityString(id, count, *context.resolveArgs(args))
    }

    /** Joins several pieces into one, separated by the locale's list separator; empty ones are left out. */
    data class Joined(val parts: List<UiText>) : UiText {
        override fun resolve(context: Context): String {
            // Resolve each part, then join with the locale's list separator resource.
            val sep = context.getString(R.string.list_separator)
            // An empty list resolves to an empty string, and a single part gets no separator.
            return parts.map { it.resolve(context) }.filter { it.isNotEmpty() }.joinToString(sep)
        }
    }

    /**
     * A token from the core words table ([CoreText]), translated for the current locale via
     * [CoreText.translate].
     */
    data class Core(val raw: String) : UiText {
        override fun resolve(context: Context) = CoreText.translate(context, raw)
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
