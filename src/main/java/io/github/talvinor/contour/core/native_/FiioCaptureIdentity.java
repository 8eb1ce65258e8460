/*
 * A stateless marker whose string form names one fixed capture fixture; every instance equals
 * every other, and all share one constant hash code.
 */
package io.github.talvinor.contour.core.native_;

public final class FiioCaptureIdentity {
	public String toString() {
		return "FiioCaptureIdentity(vendorId=10610, productId=260, productName=FIIO KA15, fixturePath=tests/captures/fiio_fiio_ka15.json)";
	}

	public int hashCode() {
		return ((((Integer.hashCode(10610) * 31 + Integer.hashCode(260)) * 31 + -934812015) * 31)
			+ -1174259544);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else {
			return o instanceof FiioCaptureIdentity;
		}
	}
}
