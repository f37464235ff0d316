// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.xy;

public class XYDataItem {
	private final double mX;
	private final double mY;

	public XYDataItem(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getXValue() {
		return mX;
	}

	public double getYValue() {
		return mY;
	}
}
