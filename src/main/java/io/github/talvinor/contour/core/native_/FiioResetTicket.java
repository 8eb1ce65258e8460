package io.github.talvinor.contour.core.native_;

/** A single-use ticket for a factory reset of one product. */
public final class FiioResetTicket {
	/**
	 * A public mutable flag that starts false; this class never changes it.
	 */
	public boolean spent;
	public final String productName;

	public FiioResetTicket(String productName) {
		this.productName = productName;
	}
}
