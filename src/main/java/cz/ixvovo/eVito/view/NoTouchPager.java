/*
 * A ViewPager whose touch handling can be handed off or switched off. Once a map listener is set,
 * both intercepted and direct touch events go only to it, and its result is returned; otherwise
 * the pager acts normally while touchable and ignores touches when not.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cz.ixvovo.eVito.activity.ActivityDetail;

public class NoTouchPager extends ViewPager {

	private boolean isTouchable = true;
	private ActivityDetail.PageListener mListener;


	public interface HistoryTouch {
		public void onMainPagerTouch(MotionEvent event);
	}

	public NoTouchPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchable(boolean b) {
		isTouchable = b;
	}

    public void setMapListener(ActivityDetail.PageListener listener) {
        this.mListener = listener;
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
        return mListener != null ? mListener.onMapTouchEvent(event) : isTouchable && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mListener != null ? mListener.onMapTouchEvent(ev) : isTouchable && super.onInterceptTouchEvent(ev);
	}
}
