/*
 * Holds one set of thirteen Compose colours plus a shadow alpha, fixed at construction, and gives
 * it value semantics. Two palettes are equal, hash alike and print alike exactly when every field
 * matches, so a palette works as a map key or for a change check.
 */
package io.github.talvinor.contour.ui;

import androidx.compose.ui.graphics.Color;

/**
 * One concrete palette.
 */
public final class Palette {

    /**
     * Every colour field must be non-null: the constructor does not check, and equals and hashCode
     * call methods on each one.
     */
    public final Color bg;
    public final Color surface;
    public final Color surface2;
    public final Color track;
    public final Color fill;
    public final Color text;
    public final Color textDim;
    public final Color textMute;
    public final Color grid;
    public final Color accent;
    public final Color onAccent;
    public final Color sunken;
    public final Color shadow;
    public final float shadowAlpha;

    /**
     * Each colour field holds a Compose Color, boxed as Java sees it, so Kotlin callers read each
     * one as a Color.
     */
    public Palette(Color bg, Color surface, Color surface2, Color track, Color fill,
            Color text, Color textDim, Color textMute, Color grid, Color accent,
            Color onAccent, Color sunken, Color shadow, float shadowAlpha) {
        this.bg = bg; this.surface = surface; this.surface2 = surface2;
        this.track = track; this.fill = fill; this.text = text;
        this.textDim = textDim; this.textMute = textMute; this.grid = grid;
        this.accent = accent; this.onAccent = onAccent; this.sunken = sunken;
        this.shadow = shadow; this.shadowAlpha = shadowAlpha;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Palette)) return false;
        Palette other = (Palette) o;
        // Compares all fourteen fields. The alpha goes through Float.compare, so two NaN alphas
        // count as equal while 0.0 and -0.0 do not, which matches Float.hashCode below.
        return bg.equals(other.bg) && surface.equals(other.surface) && surface2.equals(other.surface2)
                && track.equals(other.track) && fill.equals(other.fill) && text.equals(other.text)
                && textDim.equals(other.textDim) && textMute.equals(other.textMute) && grid.equals(other.grid)
                && accent.equals(other.accent) && onAccent.equals(other.onAccent) && sunken.equals(other.sunken)
                && shadow.equals(other.shadow) && Float.compare(shadowAlpha, other.shadowAlpha) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the usual multiplier 31, so equal palettes
        // always hash alike. Float.hashCode works on the float's bits, so alphas of 0.0 and -0.0,
        // which equals rejects, also hash apart.
        int result = bg.hashCode();
        result = result * 31 + surface.hashCode();
        result = result * 31 + surface2.hashCode();
        result = result * 31 + track.hashCode();
        result = result * 31 + fill.hashCode();
        result = result * 31 + text.hashCode();
        result = result * 31 + textDim.hashCode();
        result = result * 31 + textMute.hashCode();
        result = result * 31 + grid.hashCode();
        result = result * 31 + accent.hashCode();
        result = result * 31 + onAccent.hashCode();
        result = result * 31 + sunken.hashCode();
        result = result * 31 + shadow.hashCode();
        return result * 31 + Float.hashCode(shadowAlpha);
    }

    @Override
    public final String toString() {
        // Prints every field by name in declaration order; an alpha of 0.3 ends the text with ",
        // shadowAlpha=0.3)".
        return "Palette(bg=" + bg
                + ", surface=" + surface
                + ", surface2=" + surface2
                + ", track=" + track
                + ", fill=" + fill
                + ", text=" + text
                + ", textDim=" + textDim
                + ", textMute=" + textMute
                + ", grid=" + grid
                + ", accent=" + accent
                + ", onAccent=" + onAccent
                + ", sunken=" + sunken
                + ", shadow=" + shadow
                + ", shadowAlpha=" + shadowAlpha + ")";
    }
}
