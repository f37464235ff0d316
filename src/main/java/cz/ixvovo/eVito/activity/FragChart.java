/*
 * Shows one chart type as an image inside a ViewSwitcher whose first child is the image view. A
 * bitmap already in BitmapManager's cache is set at once. Otherwise, loading starts from a global
 * layout callback once the image view has a positive width, and the switcher then moves to its
 * second child.
 */
package cz.ixvovo.eVito.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.BitmapManager;

public class FragChart extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

	public static final String CHART_TYPE = "chartType";
	public enum GraphType {
		speed, altitude, calories, bpm
	}

	private GraphType mType;
	private ViewSwitcher mSwitcher;

	public static FragChart newInstance(GraphType type) {
		FragChart fc = new FragChart();
		Bundle b = new Bundle();
		b.putSerializable(CHART_TYPE, type);
		fc.setArguments(b);
		return fc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type comes from the bundle filled by newInstance, so this fragment must be created
		// through it.
		mType = (GraphType) getArguments().getSerializable(CHART_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSwitcher = (ViewSwitcher) inflater.inflate(R.layout.frag_chart,
				container, false);
		ImageView iv = (ImageView)mSwitcher.getChildAt(0);
		// Loading is deferred until layout because the image view has no size before it.
		if (BitmapManager.INSTANCE.getBitmapFromCache(mType) == null)
			iv.getViewTreeObserver().addOnGlobalLayoutListener(this);
		else{
			Log.e(null, "Loaded from cache " + mType);
			iv.setImageBitmap(BitmapManager.INSTANCE.getBitmapFromCache(mType));
		}
		
		return mSwitcher;
	}

	@Override
	public void onGlobalLayout() {
		// Layout passes can run before the width is known. The listener stays until the width is
		// positive, then removes itself so the bitmap is loaded only once.
		if (mSwitcher.getChildAt(0).getWidth()>0) {
			BitmapManager.INSTANCE.loadBitmap(mType,
					(ImageView) mSwitcher.getChildAt(0));
			mSwitcher.getChildAt(0).getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
			mSwitcher.setDisplayedChild(1);
			Log.e(null, "Downloading " + mType);
		}
	}

}
