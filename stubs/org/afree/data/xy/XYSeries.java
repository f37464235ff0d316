// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

/**
 * Items keep the order in which they were added; they are not sorted and duplicates are kept.
 */
public class XYSeries {
	private final String mKey;
	private final List<XYDataItem> mItems = new ArrayList<XYDataItem>();

	public XYSeries(String key) {
		mKey = key;
	}

	public void add(XYDataItem item) {
		mItems.add(item);
	}

	/**
	 * notify has no effect here, as nothing listens to the series.
	 */
	public void add(XYDataItem item, boolean notify) {
		mItems.add(item);
	}

	public String getKey() {
		return mKey;
	}

	public int getItemCount() {
		return mItems.size();
	}

	public XYDataItem getDataItem(int index) {
		return mItems.get(index);
	}

	/**
	 * The four extremes are NaN for an empty series.
	 */
	public double getMinX() {
		return extreme(true, true);
	}

	public double getMaxX() {
		return extreme(true, false);
	}

	public double getMinY() {
		return extreme(false, true);
	}

	public double getMaxY() {
		return extreme(false, false);
	}

	private double extreme(boolean x, boolean min) {
		double result = Double.NaN;
		for (XYDataItem item : mItems) {
			double v = x ? item.getXValue() : item.getYValue();
			if (Double.isNaN(result) || (min ? v < result : v > result)) {
				result = v;
			}
		}
		return result;
	}
}
