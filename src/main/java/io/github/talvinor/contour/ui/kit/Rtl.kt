package io.github.talvinor.contour.ui.kit

import android.content.res.Configuration
import android.icu.text.DecimalFormatSymbols
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

/**
 * A start alignment, so it mirrors under a right-to-left layout.
 */
val SliderFillStart: Alignment = Alignment.TopStart

/**
 * When the primary locale does not write zero as '0', returns the locale
 * list with Latin numerals forced on each locale; otherwise null.
 */
fun Configuration.latinDigitLocales(): LocaleList? {
    val locales = this.locales
    // An empty list needs no override.
    if (locales.isEmpty) {
        return null
    }
    val primary = locales.get(0)
    val primaryIsLatinDigits = try {
        // If the symbol lookup fails, the locale is treated as already using Latin digits, so
        // no override is made.
        DecimalFormatSymbols.getInstance(primary).zeroDigit == '0'
    } catch (e: Throwable) {
        true
    }
    if (primaryIsLatinDigits) {
        return null
    }
    // Only the primary locale decides, but every locale is rewritten so the fallback order is
    // kept.
    val latinLocales = ArrayList<Locale>(locales.size())
    for (i in 0 until locales.size()) {
        val locale = locales.get(i)
        val withLatinDigits = try {
            // The "nu" Unicode extension keyword selects the numbering system. A locale the
            // builder rejects is kept unchanged.
            Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("nu", "latn").build()
        } catch (e: Throwable) {
            locale
        }
        latinLocales.add(withLatinDigits)
    }
    return LocaleList(*latinLocales.toTypedArray())
}

/** -1 under a right-to-left layout, otherwise 1. */
@Composable
fun layoutSign(): Float {
    val direction = LocalLayoutDirection.current
    return if (direction == LayoutDirection.Rtl) -1.0f else 1.0f
}

@Composable
fun sliderSign(): Float {
    // Gives the same sign as layoutSign.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return if (rtl) -1.0f else 1.0f
}
