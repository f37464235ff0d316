// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.Range;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;

/**
 * Draws each series as a plain line in its renderer's colour and stroke width, within the ranges
 * of the two axes. The background, rendering order and orientation are dropped.
 */
public class XYPlot extends Plot {
	private final XYDataset mDataset;
	private final NumberAxis mDomainAxis;
	private final NumberAxis mRangeAxis;
	private final XYDifferenceRenderer mRenderer;

	public XYPlot(XYDataset dataset, NumberAxis domainAxis, NumberAxis rangeAxis, XYDifferenceRenderer renderer) {
		mDataset = dataset;
		mDomainAxis = domainAxis;
		mRangeAxis = rangeAxis;
		mRenderer = renderer;
	}

	public XYDataset getDataset() {
		return mDataset;
	}

	public void setBackgroundPaintType(PaintType paintType) {
	}

	public void setDatasetRenderingOrder(DatasetRenderingOrder order) {
	}

	public void setOrientation(PlotOrientation orientation) {
	}

	@Override
	public void draw(Canvas canvas, Rect area) {
		// Both axes need a range set first, or position throws NullPointerException; the public
		// XYPlot auto-ranges its axes from the data.
		Range x = mDomainAxis.getRange();
		Range y = mRangeAxis.getRange();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(((SolidColor) mRenderer.getSeriesPaintType(s)).getColor());
			paint.setStrokeWidth(mRenderer.getSeriesStroke(s));
			for (int i = 1; i < mDataset.getItemCount(s); i++) {
				// Lines are not clipped, so points outside the ranges are drawn beyond the area;
				// the public XYPlot clips to its data area.
				canvas.drawLine(toX(mDataset.getXValue(s, i - 1), x, area), toY(mDataset.getYValue(s, i - 1), y, area),
						toX(mDataset.getXValue(s, i), x, area), toY(mDataset.getYValue(s, i), y, area), paint);
			}
		}
	}

	private static float toX(double value, Range range, Rect area) {
		return position(value, range, area.left, area.width());
	}

	private static float toY(double value, Range range, Rect area) {
		// The y axis grows upwards, so the value is measured from the bottom edge.
		return position(value, range, area.bottom, -area.height());
	}
}
