/*
 * Describes one HID report: its report id, its body as a list of numbers, and the effect it has on
 * the device. payload converts the body into a byte array.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class FiioFrame {
	public final byte reportId;
	public final ArrayList bytes;
	public final FiioEffect effect;

	public FiioFrame(int reportId, ArrayList bytes, FiioEffect effect) {
		// The id is narrowed to byte, so report ids above 127 are stored as negative values.
		this.reportId = (byte) reportId;
		this.bytes = bytes;
		this.effect = effect;
	}

	public String toString() {
		return "FiioFrame(reportId="
			+ this.reportId
			+ ", bytes="
			+ this.bytes
			+ ", effect="
			+ this.effect
			+ ")";
	}

	public int hashCode() {
		return (Integer.hashCode(this.reportId) * 31 + this.bytes.hashCode())
			* 31
			+ this.effect.hashCode();
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof FiioFrame)) {
			return false;
		} else {
			return (
				this.reportId != ((FiioFrame) o).reportId
				|| !this.bytes.equals(((FiioFrame) o).bytes)
				)
					? false
					: this.effect == ((FiioFrame) o).effect;
		}
	}

	public byte[] payload() {
		ArrayList bytes = this.bytes;
		ArrayList list =
			new ArrayList<>(bytes.size());

		for (Object value : bytes) {
			// Each element must be a Number; its int value is cut to the low eight bits, so 255
			// becomes -1 and 256 becomes 0.
			list.add(Byte.valueOf((byte) ((Number) value).intValue()));
		}

		return CollectionsKt.toByteArray(list);
	}
}
