// Stand-in for AFreeChart (not served by any registry).
package org.afree.graphics.geom;

import android.graphics.Typeface;

/**
 * Only the size is drawn; the typeface and style are dropped.
 */
public class Font {
	private final int mSize;

	/**
	 * style is a Typeface style such as Typeface.NORMAL.
	 */
	public Font(Typeface typeface, int style, int size) {
		mSize = size;
	}

	public int getSize() {
		return mSize;
	}
}
