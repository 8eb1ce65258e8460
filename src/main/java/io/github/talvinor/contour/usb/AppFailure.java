package io.github.talvinor.contour.usb;

import io.github.talvinor.contour.ui.UiText;

import java.io.IOException;

/**
 * A failure raised with its own plain-language text, so what reaches the user names what
 * actually went wrong instead of whatever a peripheral happened to report. Recognising a
 * failure from its message is a guess made from the app's side; raising this with the
 * sentence is the app saying outright what it meant.
 */
public final class AppFailure extends IOException {
    /**
     * The text shown to the user; the message stays the ordinary exception message, which the perf
     * channel shows instead.
     */
    public final UiText.Res text;
    public AppFailure(UiText.Res text, String message) {
        super(message);
        this.text = text;
    }
}
