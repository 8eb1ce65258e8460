package io.github.talvinor.contour.ui;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.shadow.DropShadowPainter;
import androidx.compose.ui.graphics.shadow.Shadow;
import androidx.compose.ui.graphics.shadow.ShadowContext;

import java.util.HashMap;

public final class ShadowSteps {
    public final ShadowContext context;
    public final RoundedCornerShape shape;
    public final Color color;

    // Cache of painters.
    public final HashMap painters = new HashMap();

    public ShadowSteps(ShadowContext context, RoundedCornerShape shape, Color color) {
        // Only context is checked for null; shape is stored as given.
        if (context == null) throw new NullPointerException("context is null");
        this.context = context;
        this.shape = shape;
        this.color = color;
    }

    /**
     * The painter for a level, built from its shadow on first use. Shape and colour are fixed for
     * this cache, so a level's painter stays valid for as long as the cache does.
     */
    public DropShadowPainter painter(Lift level, Shadow shadow) {
        DropShadowPainter painter = (DropShadowPainter) painters.get(level);
        if (painter == null) {
            painter = context.createDropShadowPainter(shape, shadow);
            painters.put(level, painter);
        }
        return painter;
    }
}
