/*
 * Pairs a list of EQ bands with a preamp gain in dB as one value.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Band;

import java.util.ArrayList;

public final class FiioExactEq {
	public final ArrayList<Band> bands;
	public final double preampDb;

	public FiioExactEq(ArrayList<Band> bands, double preampDb) {
		this.bands = bands;
		this.preampDb = preampDb;
	}

	public String toString() {
		return "FiioExactEq(bands=" + this.bands + ", preampDb=" + this.preampDb + ")";
	}

	public int hashCode() {
		return this.bands.hashCode() * 31 + Double.hashCode(this.preampDb);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof FiioExactEq)) {
			return false;
		} else {
			// Preamp values compare with Double.compare, so NaN equals NaN and 0.0 differs from
			// -0.0, unlike with the == operator.
			return !this.bands.equals(((FiioExactEq) o).bands)
				? false
				: Double.compare(this.preampDb, ((FiioExactEq) o).preampDb) == 0;
		}
	}
}
