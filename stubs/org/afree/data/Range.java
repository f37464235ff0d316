// Stand-in for AFreeChart (not served by any registry).
package org.afree.data;

/**
 * The bounds are kept as given, without any check.
 */
public class Range {
	private final double mLower;
	private final double mUpper;

	public Range(double lower, double upper) {
		mLower = lower;
		mUpper = upper;
	}

	public double getLowerBound() {
		return mLower;
	}

	public double getUpperBound() {
		return mUpper;
	}
}
