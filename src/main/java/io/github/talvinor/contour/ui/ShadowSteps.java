package io.github.talvinor.contour.ui;

import androidx.compose.foundation.shape.RoundedCornerShape;

import java.util.HashMap;

import kotlin.text.MatcherMatchResult;

public final class ShadowSteps {
    public final MatcherMatchResult context;
    public final RoundedCornerShape shape;
    public final long color;

    // Cache of painters.
    public final HashMap painters = new HashMap();

    public ShadowSteps(MatcherMatchResult context, RoundedCornerShape shape, long color) {
        // Only context is checked for null; shape is stored as given.
        if (context == null) throw new NullPointerException("context is null");
        this.context = context;
        this.shape = shape;
        this.color = color;
    }
}
