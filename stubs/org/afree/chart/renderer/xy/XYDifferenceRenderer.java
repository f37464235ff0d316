// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.renderer.xy;

import android.graphics.Paint;

import org.afree.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the fill paints and the per-series line settings. The plot draws only the lines; the fill
 * paints are kept but not used.
 */
public class XYDifferenceRenderer {
	private final Paint mPositivePaint;
	private final Paint mNegativePaint;
	private final boolean mShapesVisible;
	private final Map<Integer, Float> mSeriesStrokes = new HashMap<Integer, Float>();
	private final Map<Integer, PaintType> mSeriesPaintTypes = new HashMap<Integer, PaintType>();

	public XYDifferenceRenderer(Paint positivePaint, Paint negativePaint, boolean shapes) {
		mPositivePaint = positivePaint;
		mNegativePaint = negativePaint;
		mShapesVisible = shapes;
	}

	public Paint getPositivePaint() {
		return mPositivePaint;
	}

	public Paint getNegativePaint() {
		return mNegativePaint;
	}

	public boolean getShapesVisible() {
		return mShapesVisible;
	}

	/**
	 * width is the line width in pixels.
	 */
	public void setSeriesStroke(int series, float width) {
		mSeriesStrokes.put(series, width);
	}

	/**
	 * Returns 1 when none was set for the series.
	 */
	public float getSeriesStroke(int series) {
		Float width = mSeriesStrokes.get(series);
		return width == null ? 1f : width;
	}

	/**
	 * notify has no effect here, as nothing listens to the renderer.
	 */
	public void setSeriesPaintType(int series, PaintType paintType, boolean notify) {
		mSeriesPaintTypes.put(series, paintType);
	}

	/**
	 * Returns null when none was set for the series.
	 */
	public PaintType getSeriesPaintType(int series) {
		return mSeriesPaintTypes.get(series);
	}
}
