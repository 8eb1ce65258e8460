package io.github.talvinor.contour.usb;

import io.github.talvinor.contour.R;
import io.github.talvinor.contour.core.BuildChannel;
import io.github.talvinor.contour.core.Proven;
import io.github.talvinor.contour.ui.UiText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Turns a failure from anywhere below into the sentence the user reads.
 */
public abstract class FailureText {
    public static final UiText.Res NO_ANSWER = new UiText.Res(R.string.failure_no_answer, Collections.emptyList());
    public static final UiText.Res MISMATCH = new UiText.Res(R.string.failure_mismatch, Collections.emptyList());
    public static final UiText.Res GONE = new UiText.Res(R.string.failure_gone, Collections.emptyList());
    public static final UiText.Res SLOT = new UiText.Res(R.string.failure_slot, Collections.emptyList());
    public static final UiText.Res GENERIC = new UiText.Res(R.string.failure_generic, Collections.emptyList());

    /** Phrases whose message is shown as the core wrote it. */
    public static final List<String> plain = Arrays.asList(
            "nothing was sent",
            "not confirmed");

    /** The supporting note for a raw message, or null when there is no message. */
    public static UiText note(String raw) {
        if (raw == null) return null;
        // The perf channel shows the raw message as written instead of one of the notes.
        if (Proven.channel == BuildChannel.PERF) return new UiText.Plain(raw);
        String low = raw.toLowerCase(Locale.ROOT);
        // A message about the slot name gets its own note.
        if (low.contains("slot name")) return new UiText.Res(R.string.failure_note_slot_name, Collections.emptyList());
        // Anything else is explained as a small difference.
        return new UiText.Res(R.string.failure_note_small_difference, Collections.emptyList());
    }

    /** The user-facing text for a failure. */
    public static UiText of(Exception e) {
        // An AppFailure's own text wins except on the perf channel, where it is shown by its raw
        // message like any other failure.
        if (e instanceof AppFailure && Proven.channel != BuildChannel.PERF) return ((AppFailure) e).text;
        String raw0 = e.getMessage();
        // A null message falls back to the class's simple name, such as "IOException", so there is
        // always raw text to match or show.
        String raw = raw0 != null ? raw0 : e.getClass().getSimpleName();
        // The perf channel shows the message unchanged.
        if (Proven.channel == BuildChannel.PERF) return new UiText.Plain(raw);
        String s = raw.toLowerCase(Locale.ROOT);
        // Plain phrases are checked first, so "not confirmed, timed out" is shown as the core
        // wrote it rather than as NO_ANSWER.
        for (String n : plain) if (s.contains(n)) return new UiText.Core(raw);

        // What came back differs from what was sent.
        if (s.contains("mismatch") || s.contains("differ") || s.contains("reads back") || s.contains("read back")) {
            return MISMATCH;
        }
        // The slot change did not happen.
        if (s.contains("reports slot") || s.contains("slot switch") || s.contains("selection failed")) {
            return SLOT;
        }
        // The device did not answer in time.
        if (s.contains("timed out") || s.contains("did not settle") || s.contains("no reply") || s.contains("did not answer")
                || s.contains("no valid") || s.contains("acknowledgement") || s.contains("silent")) {
            return NO_ANSWER;
        }
        // The device or its session went away.
        if (s.contains("session changed") || s.contains("removed") || s.contains("detach")
                || s.contains("gone") || s.contains("no dac")) {
            return GONE;
        }
        // Anything that matched no phrase, including an unrecognised class name.
        return GENERIC;
    }
}
