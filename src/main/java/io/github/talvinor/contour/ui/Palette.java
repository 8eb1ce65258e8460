package io.github.talvinor.contour.ui;

import androidx.compose.ui.graphics.Color;

/**
 * One concrete palette.
 */
public final class Palette {

    public final long bg;
    public final long surface;
    public final long surface2;
    public final long track;
    public final long fill;
    public final long text;
    public final long textDim;
    public final long textMute;
    public final long grid;
    public final long accent;
    public final long onAccent;
    public final long sunken;
    public final long shadow;
    public final float shadowAlpha;

    /**
     * Each colour field holds a packed Compose Color value, which is why toString formats them
     * through Color.toString_impl.
     */
    public Palette(long bg, long surface, long surface2, long track, long fill,
            long text, long textDim, long textMute, long grid, long accent,
            long onAccent, long sunken, long shadow, float shadowAlpha) {
        this.bg = bg; this.surface = surface; this.surface2 = surface2;
        this.track = track; this.fill = fill; this.text = text;
        this.textDim = textDim; this.textMute = textMute; this.grid = grid;
        this.accent = accent; this.onAccent = onAccent; this.sunken = sunken;
        this.shadow = shadow; this.shadowAlpha = shadowAlpha;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so an instanceof check keeps equality symmetric.
        if (!(o instanceof Palette)) return false;
        Palette other = (Palette) o;
        // Colours compare by their packed bits. Float.compare makes NaN equal to NaN and tells 0.0
        // from -0.0.
        return bg == other.bg && surface == other.surface && surface2 == other.surface2
                && track == other.track && fill == other.fill && text == other.text
                && textDim == other.textDim && textMute == other.textMute && grid == other.grid
                && accent == other.accent && onAccent == other.onAccent && sunken == other.sunken
                && shadow == other.shadow && Float.compare(shadowAlpha, other.shadowAlpha) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds in the same fields as equals, so equal palettes always hash alike. Float.hashCode
        // agrees with Float.compare on NaN and signed zero.
        int result = Long.hashCode(bg);
        result = result * 31 + Long.hashCode(surface);
        result = result * 31 + Long.hashCode(surface2);
        result = result * 31 + Long.hashCode(track);
        result = result * 31 + Long.hashCode(fill);
        result = result * 31 + Long.hashCode(text);
        result = result * 31 + Long.hashCode(textDim);
        result = result * 31 + Long.hashCode(textMute);
        result = result * 31 + Long.hashCode(grid);
        result = result * 31 + Long.hashCode(accent);
        result = result * 31 + Long.hashCode(onAccent);
        result = result * 31 + Long.hashCode(sunken);
        result = result * 31 + Long.hashCode(shadow);
        return result * 31 + Float.hashCode(shadowAlpha);
    }

    @Override
    public final String toString() {
        return "Palette(bg=" + Color.toString_impl(bg)
                + ", surface=" + Color.toString_impl(surface)
                + ", surface2=" + Color.toString_impl(surface2)
                + ", track=" + Color.toString_impl(track)
                + ", fill=" + Color.toString_impl(fill)
                + ", text=" + Color.toString_impl(text)
                + ", textDim=" + Color.toString_impl(textDim)
                + ", textMute=" + Color.toString_impl(textMute)
                + ", grid=" + Color.toString_impl(grid)
                + ", accent=" + Color.toString_impl(accent)
                + ", onAccent=" + Color.toString_impl(onAccent)
                + ", sunken=" + Color.toString_impl(sunken)
                + ", shadow=" + Color.toString_impl(shadow)
                + ", shadowAlpha=" + shadowAlpha + ")";
    }
}
