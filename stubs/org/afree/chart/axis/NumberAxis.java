// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.axis;

import org.afree.data.Range;

/**
 * Keeps the range the plot draws within; the label and the tick unit are not drawn.
 */
public class NumberAxis extends Axis {
	/**
	 * Null until set; the public NumberAxis starts at 0 to 1, with auto-range on.
	 */
	private Range mRange;

	public NumberAxis(String label) {
	}

	public void setRange(Range range) {
		mRange = range;
	}

	/**
	 * Auto-range is not known here, and nothing listens to the axis: the flags have no effect.
	 */
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		mRange = range;
	}

	/**
	 * The last range set, or null.
	 */
	public Range getRange() {
		return mRange;
	}

	public void setTickUnit(NumberTickUnit unit) {
	}
}
