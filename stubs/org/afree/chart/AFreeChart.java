// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.Plot;
import org.afree.chart.title.TextTitle;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;

/**
 * A chart has a legend and a border until told otherwise. Drawing draws the title and the plot's
 * data; the legend, border and background are kept but not drawn.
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
	 * Draws the title centred at the top (its font size and colour) and the plot's series below it.
	 */
	public void draw(Canvas canvas, Rect area) {
		Rect plotArea = new Rect(area);
		if (mTitle != null && mTitle.getText().length() > 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(mTitle.getFont() == null ? 20 : mTitle.getFont().getSize());
			paint.setColor(mTitle.getPaintType() instanceof SolidColor ? ((SolidColor) mTitle.getPaintType()).getColor() : Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mTitle.getText(), area.exactCenterX(), area.top - paint.ascent(), paint);
			plotArea.top += (int) (paint.descent() - paint.ascent()) + 8;
		}
		if (mPlot != null) {
			mPlot.draw(canvas, plotArea);
		}
	}
}
