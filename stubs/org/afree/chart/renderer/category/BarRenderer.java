// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.renderer.category;

import org.afree.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

public class BarRenderer {
	private final Map<Integer, PaintType> mSeriesPaintTypes = new HashMap<Integer, PaintType>();
	private double mMaximumBarWidth = 1.0;

	public void setSeriesPaintType(int series, PaintType paintType) {
		mSeriesPaintTypes.put(series, paintType);
	}

	/**
	 * Returns null when none was set for the series.
	 */
	public PaintType getSeriesPaintType(int series) {
		return mSeriesPaintTypes.get(series);
	}

	/**
	 * The widest a bar may be, as a fraction of the plot width. It is 1.0 until set.
	 */
	public void setMaximumBarWidth(double fraction) {
		mMaximumBarWidth = fraction;
	}

	public double getMaximumBarWidth() {
		return mMaximumBarWidth;
	}
}
