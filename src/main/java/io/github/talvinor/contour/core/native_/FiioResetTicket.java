package io.github.talvinor.contour.core.native_;

/** A single-use ticket for a factory reset of one product. */
public final class FiioResetTicket {
	/**
	 * Starts false; the session that sends the reset sets it, and refuses a ticket already spent.
	 */
	public boolean spent;
	public final String productName;

	public FiioResetTicket(String productName) {
		this.productName = productName;
	}
}
