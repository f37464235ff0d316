// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.Plot;
import org.afree.chart.title.TextTitle;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;

/**
 * Drawing draws the title and the plot's data; the legend, border and background are not drawn,
 * so what the chart is told of them is dropped.
 */
public class AFreeChart {
	private final Plot mPlot;
	private TextTitle mTitle;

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

	public void setBackgroundPaintType(PaintType paintType) {
	}

	public void removeLegend() {
	}

	public void setBorderVisible(boolean visible) {
	}

	/**
	 * Draws the title centred at the top (its font size and colour) and the plot's series below it.
	 */
	public void draw(Canvas canvas, Rect area) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A chart whose title is missing, or has no font or paint set, throws NullPointerException
		// here; the public AFreeChart skips a null title, and its TextTitle has a default font and
		// paint.
		paint.setTextSize(mTitle.getFont().getSize());
		paint.setColor(((SolidColor) mTitle.getPaintType()).getColor());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mTitle.getText(), area.exactCenterX(), area.top - paint.ascent(), paint);
		Rect plotArea = new Rect(area);
		plotArea.top += (int) (paint.descent() - paint.ascent()) + 8;
		mPlot.draw(canvas, plotArea);
	}
}
