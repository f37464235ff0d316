// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.data.Range;
import org.afree.data.category.CategoryDataset;

/**
 * Draws plain bars: one slot per column, one bar per row within it, in the renderer's colours. A
 * range axis with a range fixes the value bounds, otherwise they span 0 and all values.
 */
public class CategoryPlot extends Plot {
	private final CategoryDataset mDataset;
	private final CategoryAxis mDomainAxis;
	private final NumberAxis mRangeAxis;
	private final BarRenderer mRenderer;
	private double mAnchorValue;

	public CategoryPlot(CategoryDataset dataset, CategoryAxis domainAxis, NumberAxis rangeAxis, BarRenderer renderer) {
		mDataset = dataset;
		mDomainAxis = domainAxis;
		mRangeAxis = rangeAxis;
		mRenderer = renderer;
	}

	public CategoryDataset getDataset() {
		return mDataset;
	}

	public CategoryAxis getDomainAxis() {
		return mDomainAxis;
	}

	public NumberAxis getRangeAxis() {
		return mRangeAxis;
	}

	public BarRenderer getRenderer() {
		return mRenderer;
	}

	public void setAnchorValue(double value) {
		mAnchorValue = value;
	}

	public double getAnchorValue() {
		return mAnchorValue;
	}

	@Override
	public void draw(Canvas canvas, Rect area) {
		if (mDataset == null || mDataset.getColumnCount() == 0 || mDataset.getRowCount() == 0) {
			return;
		}
		int rows = mDataset.getRowCount();
		int columns = mDataset.getColumnCount();
		double lower = 0;
		double upper = 0;
		Range range = mRangeAxis == null ? null : mRangeAxis.getRange();
		if (range != null) {
			lower = range.getLowerBound();
			upper = range.getUpperBound();
		} else {
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					Double v = mDataset.getValue(r, c);
					if (v != null) {
						lower = Math.min(lower, v);
						upper = Math.max(upper, v);
					}
				}
			}
		}

		float slot = area.width() / (float) columns;
		float barWidth = slot / rows;
		if (mRenderer != null) {
			barWidth = Math.min(barWidth, (float) (mRenderer.getMaximumBarWidth() * area.width()));
		}
		float base = position(Math.max(lower, Math.min(upper, 0)), lower, upper, area.bottom, -area.height());

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		for (int c = 0; c < columns; c++) {
			float left = area.left + c * slot + (slot - barWidth * rows) / 2;
			for (int r = 0; r < rows; r++) {
				Double v = mDataset.getValue(r, c);
				if (v == null) {
					continue;
				}
				float top = position(v, lower, upper, area.bottom, -area.height());
				paint.setColor(colorOf(mRenderer == null ? null : mRenderer.getSeriesPaintType(r)));
				canvas.drawRect(left + r * barWidth, Math.min(base, top), left + (r + 1) * barWidth, Math.max(base, top), paint);
			}
		}
	}
}
