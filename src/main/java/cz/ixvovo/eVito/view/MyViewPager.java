/*
 * A pager that returns true for every touch without running the pager's own handling, so swipes
 * never turn pages.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

}
