// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.axis;

import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;

/**
 * What both axis kinds keep. Axes are visible and have their line shown until told otherwise.
 */
public abstract class Axis {
	private String mLabel;
	private boolean mVisible = true;
	private boolean mAxisLineVisible = true;
	private Font mLabelFont;
	private PaintType mLabelPaintType;

	protected Axis(String label) {
		mLabel = label;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setAxisLineVisible(boolean visible) {
		mAxisLineVisible = visible;
	}

	public boolean isAxisLineVisible() {
		return mAxisLineVisible;
	}

	public void setLabelFont(Font font) {
		mLabelFont = font;
	}

	public Font getLabelFont() {
		return mLabelFont;
	}

	public void setLabelPaintType(PaintType paintType) {
		mLabelPaintType = paintType;
	}

	public PaintType getLabelPaintType() {
		return mLabelPaintType;
	}
}
