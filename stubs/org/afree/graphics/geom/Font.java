// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.graphics.geom;

import android.graphics.Typeface;

public class Font {
	private final Typeface mTypeface;
	private final int mStyle;
	private final int mSize;

	/**
	 * style is a Typeface style such as Typeface.NORMAL.
	 */
	public Font(Typeface typeface, int style, int size) {
		mTypeface = typeface;
		mStyle = style;
		mSize = size;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}

	public int getStyle() {
		return mStyle;
	}

	public int getSize() {
		return mSize;
	}
}
