// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.axis;

import org.afree.data.Range;

/**
 * Without a range the axis is auto-ranged: the plot takes the bounds from its data.
 */
public class NumberAxis extends Axis {
	private Range mRange;
	private boolean mAutoRange = true;
	private NumberTickUnit mTickUnit;

	public NumberAxis(String label) {
		super(label);
	}

	/**
	 * Sets the range and turns auto-range off.
	 */
	public void setRange(Range range) {
		setRange(range, true, true);
	}

	/**
	 * notify has no effect here, as nothing listens to the axis.
	 */
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		mRange = range;
		if (turnOffAutoRange) {
			mAutoRange = false;
		}
	}

	/**
	 * The last range set, or null.
	 */
	public Range getRange() {
		return mRange;
	}

	public boolean isAutoRange() {
		return mAutoRange;
	}

	public void setTickUnit(NumberTickUnit unit) {
		mTickUnit = unit;
	}

	public NumberTickUnit getTickUnit() {
		return mTickUnit;
	}
}
