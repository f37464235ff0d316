// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;

/**
 * What both plot kinds keep. The outline is visible and the orientation vertical until told
 * otherwise.
 */
public abstract class Plot {
	private boolean mOutlineVisible = true;
	private PaintType mBackgroundPaintType;
	private PlotOrientation mOrientation = PlotOrientation.VERTICAL;

	public void setOutlineVisible(boolean visible) {
		mOutlineVisible = visible;
	}

	public boolean isOutlineVisible() {
		return mOutlineVisible;
	}

	public void setBackgroundPaintType(PaintType paintType) {
		mBackgroundPaintType = paintType;
	}

	public PaintType getBackgroundPaintType() {
		return mBackgroundPaintType;
	}

	public void setOrientation(PlotOrientation orientation) {
		mOrientation = orientation;
	}

	public PlotOrientation getOrientation() {
		return mOrientation;
	}

	/**
	 * Draws the data, and nothing else, into the area.
	 */
	public abstract void draw(Canvas canvas, Rect area);

	/**
	 * The colour of a SolidColor, black for anything else.
	 */
	protected static int colorOf(PaintType paintType) {
		return paintType instanceof SolidColor ? ((SolidColor) paintType).getColor() : Color.BLACK;
	}

	/**
	 * Maps value from [lower, upper] onto [start, start + length]. An empty or unknown range maps
	 * everything to the middle.
	 */
	protected static float position(double value, double lower, double upper, float start, float length) {
		if (!(upper > lower)) {
			return start + length / 2;
		}
		return (float) (start + (value - lower) / (upper - lower) * length);
	}
}
