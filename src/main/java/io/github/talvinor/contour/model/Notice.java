package io.github.talvinor.contour.model;

import io.github.talvinor.contour.ui.UiText;

/** A message shown as a notice. */
public final class Notice {
    public final UiText text;
    /** Shown for longer when set. */
    public final boolean long_;
    /**
     * The single-argument form always uses the shorter display.
     */
    public Notice(UiText text) { this(text, false); }
    public Notice(UiText text, boolean long_) {
        this.text = text;
        this.long_ = long_;
    }
}
