// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.afree.data.Range;

/**
 * What both plot kinds share. The outline is not drawn.
 */
public abstract class Plot {

	public void setOutlineVisible(boolean visible) {
	}

	/**
	 * Draws the data, and nothing else, into the area.
	 */
	public abstract void draw(Canvas canvas, Rect area);

	/**
	 * Maps value from the range onto [start, start + length]. An empty or unknown range maps
	 * everything to the middle.
	 */
	protected static float position(double value, Range range, float start, float length) {
		double lower = range.getLowerBound(), upper = range.getUpperBound();
		if (!(upper > lower)) {
			return start + length / 2;
		}
		return (float) (start + (value - lower) / (upper - lower) * length);
	}
}
