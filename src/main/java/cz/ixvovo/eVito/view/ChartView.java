/*
 * A custom View that wraps one AFreeChart. setChart swaps the chart and asks for a redraw, onDraw
 * scales the chart to the view's current size, and a flag decides whether touches are handled.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.afree.chart.AFreeChart;

/**
 * Draws one AFreeChart over the whole view. BitmapManager lays it out by hand and draws it into a
 * bitmap without attaching it to a window.
 */
public class ChartView extends View {

	private AFreeChart mChart;
	private boolean isTouchable = true;
	/**
	 * Handler of the thread that builds the chart. It is kept, but the view posts nothing to it.
	 */
	private final Handler mHandler;

	public ChartView(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}

	public void setChart(AFreeChart chart) {
		mChart = chart;
		// invalidate schedules a fresh onDraw, so the new chart shows without the caller
		// redrawing.
		invalidate();
	}

	public void setTouchable(boolean b) {
		isTouchable = b;
	}

	/**
	 * Without a chart nothing is drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChart != null) {
			// The rectangle is rebuilt on each draw, so the chart follows size changes. A 0x0 view
			// draws into an empty area.
			mChart.draw(canvas, new Rect(0, 0, getWidth(), getHeight()));
		}
	}

	/**
	 * A view that is not touchable ignores the event and leaves it to its parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isTouchable && super.onTouchEvent(event);
	}
}
