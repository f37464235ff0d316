// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection implements XYDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public XYSeries getSeries(int series) {
		// An index out of range throws IndexOutOfBoundsException here, and
		// IllegalArgumentException in the public collection.
		return mSeries.get(series);
	}

	@Override
	public int getSeriesCount() {
		return mSeries.size();
	}

	@Override
	public int getItemCount(int series) {
		return mSeries.get(series).getItemCount();
	}

	@Override
	public double getXValue(int series, int item) {
		return mSeries.get(series).getDataItem(item).getXValue();
	}

	@Override
	public double getYValue(int series, int item) {
		return mSeries.get(series).getDataItem(item).getYValue();
	}
}
