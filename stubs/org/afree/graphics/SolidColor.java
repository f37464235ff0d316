// Stand-in for AFreeChart (not served by any registry).
package org.afree.graphics;

public class SolidColor implements PaintType {
	private final int mColor;

	/**
	 * color is an android.graphics.Color ARGB value.
	 */
	public SolidColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
