// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.Plot;
import org.afree.chart.title.TextTitle;
import org.afree.graphics.PaintType;

/**
 * A chart has a legend and a border until told otherwise. Drawing draws only the plot's data; the
 * title, legend, border and background are kept but not drawn.
 */
public class AFreeChart {
	private final Plot mPlot;
	private TextTitle mTitle;
	private PaintType mBackgroundPaintType;
	private boolean mLegend = true;
	private boolean mBorderVisible = true;

	public AFreeChart(Plot plot) {
		mPlot = plot;
	}

	public Plot getPlot() {
		return mPlot;
	}

	/**
	 * The plot as a CategoryPlot; a ClassCastException for any other plot.
	 */
	public CategoryPlot getCategoryPlot() {
		return (CategoryPlot) mPlot;
	}

	public void setTitle(TextTitle title) {
		mTitle = title;
	}

	public TextTitle getTitle() {
		return mTitle;
	}

	public void setBackgroundPaintType(PaintType paintType) {
		mBackgroundPaintType = paintType;
	}

	public PaintType getBackgroundPaintType() {
		return mBackgroundPaintType;
	}

	public void removeLegend() {
		mLegend = false;
	}

	public boolean hasLegend() {
		return mLegend;
	}

	public void setBorderVisible(boolean visible) {
		mBorderVisible = visible;
	}

	public boolean isBorderVisible() {
		return mBorderVisible;
	}

	/**
	 * Draws the plot's series into area.
	 */
	public void draw(Canvas canvas, Rect area) {
		if (mPlot != null) {
			mPlot.draw(canvas, area);
		}
	}
}
