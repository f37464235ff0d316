// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.axis;

import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;

/**
 * What both axis kinds are told of their look. Axes are not drawn, so it is dropped.
 */
public abstract class Axis {

	public void setLabel(String label) {
	}

	public void setVisible(boolean visible) {
	}

	public void setAxisLineVisible(boolean visible) {
	}

	public void setLabelFont(Font font) {
	}

	public void setLabelPaintType(PaintType paintType) {
	}
}
