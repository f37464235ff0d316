// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.data.Range;
import org.afree.data.category.CategoryDataset;
import org.afree.graphics.SolidColor;

/**
 * Draws plain bars: one slot per column, one bar per row within it, in the renderer's colours. The
 * value bounds span 0 and all values. The anchor value is dropped.
 */
public class CategoryPlot extends Plot {
	private final CategoryDataset mDataset;
	private final CategoryAxis mDomainAxis;
	private final NumberAxis mRangeAxis;
	private final BarRenderer mRenderer;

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
	}

	@Override
	public void draw(Canvas canvas, Rect area) {
		int rows = mDataset.getRowCount();
		int columns = mDataset.getColumnCount();
		double lower = 0;
		double upper = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				lower = Math.min(lower, mDataset.getValue(r, c));
				upper = Math.max(upper, mDataset.getValue(r, c));
			}
		}
		// A range set on the range axis is ignored here; the public CategoryPlot scales the bars
		// by that axis.
		Range range = new Range(lower, upper);

		float slot = area.width() / (float) columns;
		float barWidth = Math.min(slot / rows, (float) (mRenderer.getMaximumBarWidth() * area.width()));
		float base = position(0, range, area.bottom, -area.height());

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		for (int c = 0; c < columns; c++) {
			// The bars of the different series touch here; the public BarRenderer leaves an item
			// margin between them.
			float left = area.left + c * slot + (slot - barWidth * rows) / 2;
			for (int r = 0; r < rows; r++) {
				float top = position(mDataset.getValue(r, c), range, area.bottom, -area.height());
				paint.setColor(((SolidColor) mRenderer.getSeriesPaintType(r)).getColor());
				canvas.drawRect(left + r * barWidth, Math.min(base, top), left + (r + 1) * barWidth, Math.max(base, top), paint);
			}
		}
	}
}
