/*
 * Adapts a HidTransport to NativePort for one report id, and any other id raises
 * IllegalStateException. When the transport has native report shapes, requests and sends go
 * through its native calls. Otherwise the port puts the id byte in front itself, and a request
 * drains, sends and polls replies for up to 200 ms. Sends record when they started and ended, and
 * tick runs after each completed request or send.
 */
package io.github.talvinor.contour.usb;

import android.os.SystemClock;

import io.github.talvinor.contour.core.native_.NativeHidReports;
import io.github.talvinor.contour.core.native_.NativePort;

import java.io.IOException;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A NativePort over a {@link HidTransport} that accepts only its one report id.
 */
public final class WalkPlayPort implements NativePort {
    public final HidTransport t;
    public final int reportId;
    public final Function0<Unit> tick;
    public final String deviceKey;
    /**
     * Zero until the first send, which sets it once; later sends leave it unchanged.
     */
    public long firstSendMs;
    /**
     * Time the latest send returned, set after every send.
     */
    public long lastSendEndMs;
    public WalkPlayPort(HidTransport t, DacHandle handle, int reportId, Function0<Unit> tick) {
        this.t = t;
        this.reportId = reportId;
        this.tick = tick;
        this.deviceKey = handle.key;
    }

    /** Checks that the transport's session is still current. */
    public void guard() {
        t.checkSession();
    }

    /**
     * The raw size counts the leading report id byte, so the payload is one byte shorter: a raw
     * size of 64 gives 63.
     */
    public int payloadSize(int reportId, NativeHidReports.Kind kind) {
        NativeHidReports.Shape shape = t.nativeReports;
        if (shape == null) throw new IllegalArgumentException("Required value was null.");
        return shape.rawSize(reportId, kind) - 1;
    }

    @Override public byte[] request(int reportId, byte[] payload, Function1<? super byte[], Boolean> matches) throws IOException {
        if (reportId != this.reportId) {
            throw new IllegalStateException(String.format("Only report 0x%02x", this.reportId));
        }
        byte[] result;
        if (t.nativeReports == null) {
            // Without native report shapes, the report id goes first and replies are polled for up to 200 ms.
            byte[] request = ArraysKt.plus(new byte[]{(byte) reportId}, payload);
            // Clearing queued reports first keeps a leftover reply from an earlier exchange from
            // being taken as this one's answer.
            t.drain();
            t.send(request);
            long deadline = SystemClock.elapsedRealtime() + 200L;
            byte[] reply = null;
            while (true) {
                // Checked on every poll, so a session change ends the wait through the transport's
                // own check.
                guard();
                long remaining = deadline - SystemClock.elapsedRealtime();
                // Each receive waits only for the time left; once the deadline has passed, report
                // is null and the loop stops.
                byte[] report = remaining > 0L ? t.receive((int) remaining) : null;
                if (report == null) break;
                // Reports of one byte or with another id are skipped; matches sees only the bytes
                // after the id.
                if (report.length > 1 && report[0] == (byte) reportId) {
                    byte[] value = Arrays.copyOfRange(report, 1, report.length);
                    if (matches.invoke(value)) {
                        reply = value;
                        break;
                    }
                }
            }
            if (reply == null) {
                // Logs the report id and the first two payload bytes in hex.
                String hex = String.format("no reply to %02x %02x %02x",
                        Arrays.copyOf(new Object[]{request[0], request[1], request[2]}, 3));
                UsbLog.line(hex);
                // The wording contains "timed out", which FailureText turns into NO_ANSWER; an
                // IOException, so the callers' retry and no-reply handling take it.
                throw new IOException("Native request timed out or returned invalid state");
            }
            // Checked again so a reply read just before a session change is not returned.
            guard();
            result = reply;
        } else {
            result = t.requestNative(reportId, payload, matches);
        }
        // Runs only on success, because a timeout throws before this point.
        tick.invoke();
        return result;
    }

    @Override public void send(int reportId, byte[] payload) {
        if (reportId != this.reportId) {
            throw new IllegalStateException(String.format("Only output report 0x%02x", this.reportId));
        }
        long now = SystemClock.elapsedRealtime();
        if (this.firstSendMs == 0L) this.firstSendMs = now;
        if (t.nativeReports != null) {
            t.sendNative(reportId, payload);
        } else {
            byte[] report = ArraysKt.plus(new byte[]{(byte) reportId}, payload);
            t.send(report);
        }
        this.lastSendEndMs = SystemClock.elapsedRealtime();
        tick.invoke();
    }

    /** Report id 75. */
    public WalkPlayPort(HidTransport t, DacHandle handle, Function0<Unit> tick) {
        this(t, handle, 75, tick);
    }

    /** Report id 75, with a tick that does nothing. */
    public WalkPlayPort(HidTransport t, DacHandle handle) {
        this(t, handle, 75, () -> Unit.INSTANCE);
    }
}
