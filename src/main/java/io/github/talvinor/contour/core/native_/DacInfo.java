/*
 * Holds one DAC info query as an immutable value: the command and reply bytes, plus a decode
 * function that turns a reply into T and a format function that turns T into display text.
 * Equality and hashing cover all five fields, so how the two functions compare depends on their
 * own equals.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

/** One DAC info query: the command byte, the reply it carries, and how that reply is decoded and shown. */
public final class DacInfo<T> {
	public final String id;
	public final byte command;
	public final byte replyData;
	public final Function1<byte[], T> decode;
	public final Function1<T, String> format;

	public DacInfo(String id, int command, int replyData, Function1<byte[], T> decode, Function1<T, String> format) {
		this.id = id;
		// The int arguments are narrowed to byte, so only the low eight bits are kept; 0x1A5
		// becomes 0xA5, which is stored as -91.
		this.command = (byte) command;
		this.replyData = (byte) replyData;
		this.decode = decode;
		this.format = format;
	}

	public String toString() {
		return "DacInfo(id="
			+ this.id
			+ ", command="
			+ this.command
			+ ", replyData="
			+ this.replyData
			+ ", decode="
			+ this.decode
			+ ", format="
			+ this.format
			+ ")";
	}

	public int hashCode() {
		return (((this.id.hashCode() * 31 + Byte.hashCode(this.command)) * 31
					+ Byte.hashCode(this.replyData))
				* 31
				+ this.decode.hashCode())
			* 31
			+ this.format.hashCode();
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DacInfo)) {
			return false;
		} else {
			DacInfo<?> dacInfo = (DacInfo<?>) o;
			return this.id.equals(dacInfo.id)
				&& this.command == dacInfo.command
				&& this.replyData == dacInfo.replyData
				&& this.decode.equals(dacInfo.decode)
				&& this.format.equals(dacInfo.format);
		}
	}
}
