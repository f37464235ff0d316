// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.axis;

public class NumberTickUnit {
	private final double mSize;

	public NumberTickUnit(double size) {
		mSize = size;
	}

	public double getSize() {
		return mSize;
	}
}
