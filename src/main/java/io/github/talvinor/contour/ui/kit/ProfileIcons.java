/*
 * Turns a stored profile icon id into the id actually shown, its glyph and its description string
 * resource. shown is the shared first step, so forKey and descriptionRes treat aliases and the
 * headphones fallback the same way.
 */
package io.github.talvinor.contour.ui.kit;

import androidx.compose.ui.graphics.vector.ImageVector;

import io.github.talvinor.contour.R;
import io.github.talvinor.contour.usb.DacClientSupplier;

import java.util.List;

import kotlin.Pair;

public abstract class ProfileIcons {
    @SuppressWarnings("unchecked")
    public static final List<Pair<String, ImageVector>> ALL = (List<Pair<String, ImageVector>>)
            new DacClientSupplier((byte) 20).invoke();

    /**
     * Resolves an icon id: a known id stays, an alias maps to its icon, and
     * anything else becomes the headphones.
     */
    public static String shown(String id) {
        // A null id throws NullPointerException here, before any lookup.
        id.getClass();
        // A known id is returned before aliases are consulted, so an id that is both known and an
        // alias is kept as given.
        if (BrylaIcons.get(id) != null) {
            return id;
        }
        String aliased = (String) BrylaIcons.ALIASES.get(id);
        // An id that is neither known nor an alias, such as an empty or misspelt one, is shown as
        // headphones, so the result is never null.
        return aliased == null ? "headphones" : aliased;
    }

    /** The glyph shown for an icon id. */
    public static ImageVector forKey(String key) {
        // If the resolved id still has no glyph, for example an alias that points at an unknown
        // id, the headphones glyph is used instead.
        ImageVector icon = BrylaIcons.get(shown(key));
        return icon != null ? icon : BrylaIcons.INSTANCE.getB_headphones();
    }

    /**
     * String resource describing the icon shown for the id.
     */
    public static int descriptionRes(String id) {
        // Same null rule as shown.
        id.getClass();
        // Switches on the resolved id, which is never null. An alias therefore gets the
        // description of the icon it maps to. Every id not listed, headphones included, falls to
        // the headphones description.
        switch (shown(id)) {
            case "phone":       return R.string.profile_icon_phone;
            case "guitar":      return R.string.profile_icon_guitar;
            case "in-ear":      return R.string.profile_icon_in_ear;
            case "mic":         return R.string.profile_icon_mic;
            case "keys":        return R.string.profile_icon_keys;
            case "game":        return R.string.profile_icon_game;
            case "anchor":      return R.string.profile_icon_anchor;
            case "bolt":        return R.string.profile_icon_bolt;
            case "book":        return R.string.profile_icon_book;
            case "car":         return R.string.profile_icon_car;
            case "coffee":      return R.string.profile_icon_coffee;
            case "computer":    return R.string.profile_icon_computer;
            case "drum":        return R.string.profile_icon_drum;
            case "film":        return R.string.profile_icon_film;
            case "gem":         return R.string.profile_icon_gem;
            case "leaf":        return R.string.profile_icon_leaf;
            case "mountain":    return R.string.profile_icon_mountain;
            case "note":        return R.string.profile_icon_note;
            case "plane":       return R.string.profile_icon_plane;
            case "sun":         return R.string.profile_icon_sun;
            case "cassette":    return R.string.profile_icon_cassette;
            case "cloud":       return R.string.profile_icon_cloud;
            case "flame":       return R.string.profile_icon_flame;
            case "heart":       return R.string.profile_icon_heart;
            case "jack":        return R.string.profile_icon_jack;
            case "moon":        return R.string.profile_icon_moon;
            case "radio":       return R.string.profile_icon_radio;
            case "star":        return R.string.profile_icon_star;
            case "trumpet":     return R.string.profile_icon_trumpet;
            case "vinyl":       return R.string.profile_icon_vinyl;
            case "wave":        return R.string.profile_icon_wave;
            case "metronome":   return R.string.profile_icon_metronome;
            case "snowflake":   return R.string.profile_icon_snowflake;
            case "tuning-fork": return R.string.profile_icon_tuning_fork;
            case "dumbbell":    return R.string.profile_icon_dumbbell;
            case "drop":        return R.string.profile_icon_drop;
            case "earbuds":     return R.string.profile_icon_earbuds;
            case "speaker":     return R.string.profile_icon_speaker;
            case "train":       return R.string.profile_icon_train;
            default:            return R.string.profile_icon_headphones;
        }
    }
}
