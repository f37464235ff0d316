// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.renderer.category;

import org.afree.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

public class BarRenderer {
	private final Map<Integer, PaintType> mSeriesPaintTypes = new HashMap<Integer, PaintType>();
	/**
	 * Starts at 0, so bars are zero-width until it is set; the public default is 1.0.
	 */
	private double mMaximumBarWidth;

	public void setSeriesPaintType(int series, PaintType paintType) {
		mSeriesPaintTypes.put(series, paintType);
	}

	public PaintType getSeriesPaintType(int series) {
		return mSeriesPaintTypes.get(series);
	}

	/**
	 * The widest a bar may be, as a fraction of the plot width.
	 */
	public void setMaximumBarWidth(double fraction) {
		mMaximumBarWidth = fraction;
	}

	public double getMaximumBarWidth() {
		return mMaximumBarWidth;
	}
}
