/*
 * Holds a start-aligned anchor for slider fills and builds a locale list that forces Latin digits
 * when the primary locale writes its zero digit as something other than '0'.
 */
package io.github.talvinor.contour.ui.kit;

import android.content.res.Configuration;
import android.icu.text.DecimalFormatSymbols;
import android.os.LocaleList;

import androidx.compose.ui.Alignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import androidx.compose.ui.BiasAlignment;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.runtime.GapComposer;

public abstract class RtlKt {
    /**
     * TopStart follows layout direction, so under right-to-left layout the fill grows from the
     * right.
     */
    public static final Alignment SliderFillStart = Alignment.Companion.getTopStart();

    /**
     * When the primary locale does not write zero as '0', returns the locale
     * list with Latin numerals forced on each locale; otherwise null.
     */
    public static final LocaleList latinDigitLocales(Configuration cfg) {
        LocaleList locales = cfg.getLocales();
        locales.getClass();
        if (locales.isEmpty()) {
            return null;
        }
        Locale primary = locales.get(0);
        boolean primaryIsLatinDigits;
        try {
            primaryIsLatinDigits = DecimalFormatSymbols.getInstance(primary).getZeroDigit() == '0';
        } catch (Throwable e) {
            // If the digit lookup throws, the locale is treated as Latin and no override is made.
            primaryIsLatinDigits = true;
        }
        if (primaryIsLatinDigits) {
            return null;
        }
        // Every locale is rewritten in its original order, so the primary locale stays first.
        ArrayList<Locale> latinLocales = new ArrayList<>(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            Locale withLatinDigits;
            try {
                // Adds the Unicode nu=latn keyword. A locale the builder rejects is kept unchanged
                // rather than dropped.
                withLatinDigits = new Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("nu", "latn").build();
            } catch (Throwable e) {
                withLatinDigits = locale;
            }
            latinLocales.add(withLatinDigits);
        }
        Locale[] array = latinLocales.toArray(new Locale[0]);
        return new LocaleList(Arrays.copyOf(array, array.length));
    }
}
