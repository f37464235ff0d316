// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.title;

import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;

public class TextTitle {
	private final String mText;
	/**
	 * Null until set, unlike the public TextTitle's default font and paint.
	 */
	private PaintType mPaintType;
	private Font mFont;

	public TextTitle(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public void setPaintType(PaintType paintType) {
		mPaintType = paintType;
	}

	public PaintType getPaintType() {
		return mPaintType;
	}

	public void setFont(Font font) {
		mFont = font;
	}

	public Font getFont() {
		return mFont;
	}
}
