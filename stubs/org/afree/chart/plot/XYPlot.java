// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.Range;
import org.afree.data.xy.XYDataset;

/**
 * Draws each series as a plain line in its renderer's colour and stroke width. An axis with a
 * range fixes the bounds, otherwise they come from the data.
 */
public class XYPlot extends Plot {
	private final XYDataset mDataset;
	private final NumberAxis mDomainAxis;
	private final NumberAxis mRangeAxis;
	private final XYDifferenceRenderer mRenderer;
	private DatasetRenderingOrder mRenderingOrder = DatasetRenderingOrder.FORWARD;

	public XYPlot(XYDataset dataset, NumberAxis domainAxis, NumberAxis rangeAxis, XYDifferenceRenderer renderer) {
		mDataset = dataset;
		mDomainAxis = domainAxis;
		mRangeAxis = rangeAxis;
		mRenderer = renderer;
	}

	public XYDataset getDataset() {
		return mDataset;
	}

	public NumberAxis getDomainAxis() {
		return mDomainAxis;
	}

	public NumberAxis getRangeAxis() {
		return mRangeAxis;
	}

	public XYDifferenceRenderer getRenderer() {
		return mRenderer;
	}

	public void setDatasetRenderingOrder(DatasetRenderingOrder order) {
		mRenderingOrder = order;
	}

	public DatasetRenderingOrder getDatasetRenderingOrder() {
		return mRenderingOrder;
	}

	@Override
	public void draw(Canvas canvas, Rect area) {
		if (mDataset == null) {
			return;
		}
		double[] x = bounds(mDomainAxis, true);
		double[] y = bounds(mRangeAxis, false);
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colorOf(mRenderer == null ? null : mRenderer.getSeriesPaintType(s)));
			paint.setStrokeWidth(mRenderer == null ? 1f : mRenderer.getSeriesStroke(s));
			for (int i = 1; i < mDataset.getItemCount(s); i++) {
				canvas.drawLine(toX(mDataset.getXValue(s, i - 1), x, area), toY(mDataset.getYValue(s, i - 1), y, area),
						toX(mDataset.getXValue(s, i), x, area), toY(mDataset.getYValue(s, i), y, area), paint);
			}
		}
	}

	private static float toX(double value, double[] bounds, Rect area) {
		return position(value, bounds[0], bounds[1], area.left, area.width());
	}

	private static float toY(double value, double[] bounds, Rect area) {
		// The y axis grows upwards, so the value is measured from the bottom edge.
		return position(value, bounds[0], bounds[1], area.bottom, -area.height());
	}

	private double[] bounds(NumberAxis axis, boolean x) {
		Range range = axis == null ? null : axis.getRange();
		if (range != null) {
			return new double[] { range.getLowerBound(), range.getUpperBound() };
		}
		double lower = Double.NaN;
		double upper = Double.NaN;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			for (int i = 0; i < mDataset.getItemCount(s); i++) {
				double v = x ? mDataset.getXValue(s, i) : mDataset.getYValue(s, i);
				if (Double.isNaN(lower) || v < lower) {
					lower = v;
				}
				if (Double.isNaN(upper) || v > upper) {
					upper = v;
				}
			}
		}
		return new double[] { lower, upper };
	}
}
