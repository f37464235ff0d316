// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.renderer.xy;

import android.graphics.Paint;

import org.afree.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the per-series line settings. The plot draws only the lines, so the fill paints and the
 * shapes flag are dropped.
 */
public class XYDifferenceRenderer {
	private final Map<Integer, Float> mSeriesStrokes = new HashMap<Integer, Float>();
	private final Map<Integer, PaintType> mSeriesPaintTypes = new HashMap<Integer, PaintType>();

	public XYDifferenceRenderer(Paint positivePaint, Paint negativePaint, boolean shapes) {
	}

	/**
	 * width is the line width in pixels.
	 */
	public void setSeriesStroke(int series, float width) {
		mSeriesStrokes.put(series, width);
	}

	public float getSeriesStroke(int series) {
		// A series with no stroke set throws NullPointerException on unboxing here; the public
		// renderer returns null for it.
		return mSeriesStrokes.get(series);
	}

	/**
	 * notify has no effect here, as nothing listens to the renderer.
	 */
	public void setSeriesPaintType(int series, PaintType paintType, boolean notify) {
		mSeriesPaintTypes.put(series, paintType);
	}

	public PaintType getSeriesPaintType(int series) {
		return mSeriesPaintTypes.get(series);
	}
}
