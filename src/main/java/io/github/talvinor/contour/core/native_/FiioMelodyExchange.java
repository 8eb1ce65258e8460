/*
 * Bundles the I/O callbacks for one device exchange: a guard run around each wait, a millisecond
 * clock, a send and a timed receive function, and a name used in error text. drain reads input
 * until it has stayed quiet long enough. timeout builds the error for a request that got no valid
 * reply. needsRecovery starts true, so drain waits for a longer quiet spell until something clears
 * it.
 */
package io.github.talvinor.contour.core.native_;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FiioMelodyExchange {
	public final int inputPayloadSize;
	public final Function0<Unit> guard;
	public final Function0<Long> nowMs;
	/** Sends a payload as the report id given with it. */
	public final Function2<Integer, byte[], Unit> send;
	public final Function1<Integer, byte[]> receive;
	public final String name;
	public boolean needsRecovery;

	public FiioMelodyExchange(
		int inputPayloadSize,
		Function0<Unit> guard,
		Function0<Long> nowMs,
		Function2<Integer, byte[], Unit> send,
		Function1<Integer, byte[]> receive,
		String name
	) {
		this.inputPayloadSize = inputPayloadSize;
		this.guard = guard;
		this.nowMs = nowMs;
		this.send = send;
		this.receive = receive;
		this.name = name;
		this.needsRecovery = true;
	}

	/** Reads and discards input until it stays quiet long enough, or fails after a deadline. */
	public final void drain() throws IOException {
		// The quiet window is 400 ms while recovery is needed and 5 ms otherwise; the overall
		// deadline is one second from the start.
		long iterationMs = this.needsRecovery ? 400L : 5L;
		Function0 nowMs = this.nowMs;
		long end = ((Number) nowMs.invoke()).longValue() + 1000L;
		long lastInputAt = ((Number) nowMs.invoke()).longValue();
		int iterations = 0;

		while (true) {
			this.guard.invoke();
			long now = ((Number) nowMs.invoke()).longValue();
			long elapsed = now - lastInputAt;
			if (elapsed >= iterationMs) {
				return;
			}

			// Fails after one second or after 16 received reports, whichever comes first.
			if (now >= end || iterations >= 16) {
				throw new IOException(this.name + " input did not settle; active slot unknown. Reconnect " + this.name + " and READ DAC; not verified");
			}

			// Waits at most 50 ms and never past the quiet window or the deadline; with a 400 ms
			// window, 120 ms since the last input and 700 ms left, this gives min(50, 280, 700) =
			// 50.
			int waitMs = (int) Math.min(
				50L,
				Math.min(
					iterationMs - elapsed,
					end - now
				)
			);
			if (waitMs < 1) {
				waitMs = 1;
			}

			byte[] r = (byte[]) this.receive.invoke(Integer.valueOf(waitMs));
			this.guard.invoke();
			// A null result means the wait ended with no report; only real input resets the quiet
			// timer and counts toward the limit of 16.
			if (r != null) {
				iterations += 1;
				lastInputAt = ((Number) nowMs.invoke()).longValue();
			}
		}
	}

	public final IOException timeout() {
		return new IOException("Native request timed out or returned invalid state; " + this.name + " active slot unknown. Retry READ DAC; if still silent, unplug/reconnect " + this.name + " (not verified)");
	}
}
