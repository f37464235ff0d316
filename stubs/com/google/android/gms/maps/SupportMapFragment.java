// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a FrameLayout and whose map only records what is drawn on it. The view
 * draws the polylines and the markers (a dot and the title) on a plain background, fitted to the
 * view with no map tiles; it ignores the camera.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;
	// how drawMap places a point: the route's south-west corner, the scale in pixels a degree
	private double mMinLat, mMinLon, mCos, mScale;
	private float mLeft, mBottom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity()) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				drawMap(canvas, getWidth(), getHeight());
				super.dispatchDraw(canvas);
			}
		};
	}

	/**
	 * Returns the same map for the whole life of the fragment.
	 */
	public GoogleMap getMap() {
		// Made on the first call and never null, unlike the library's getMap, which can return
		// null while the map is not ready.
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}

	private void drawMap(Canvas canvas, int width, int height) {
		List<LatLng> all = new ArrayList<LatLng>();
		for (PolylineOptions line : getMap().getPolylines())
			all.addAll(line.getPoints());
		for (MarkerOptions marker : getMap().getMarkers())
			all.add(marker.getPosition());
		if (all.isEmpty())
			return;
		double maxLat = -90, maxLon = -180;
		mMinLat = 90;
		mMinLon = 180;
		for (LatLng p : all) {
			mMinLat = Math.min(mMinLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			mMinLon = Math.min(mMinLon, p.longitude);
			maxLon = Math.max(maxLon, p.longitude);
		}
		// one scale for both axes, a degree of longitude shortened by the latitude's cosine
		mCos = Math.cos(Math.toRadians((mMinLat + maxLat) / 2));
		mScale = Math.min((width - 80) / Math.max((maxLon - mMinLon) * mCos, 1e-9), (height - 80) / Math.max(maxLat - mMinLat, 1e-9));
		mLeft = (float) (width - (maxLon - mMinLon) * mCos * mScale) / 2;
		mBottom = (float) (height + (maxLat - mMinLat) * mScale) / 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (PolylineOptions line : getMap().getPolylines()) {
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			for (int i = 1; i < line.getPoints().size(); i++) {
				LatLng a = line.getPoints().get(i - 1), b = line.getPoints().get(i);
				canvas.drawLine(x(a), y(a), x(b), y(b), paint);
			}
		}
		paint.setTextSize(24);
		paint.setTextAlign(Paint.Align.CENTER);
		for (MarkerOptions marker : getMap().getMarkers()) {
			float x = x(marker.getPosition()), y = y(marker.getPosition());
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y, 12, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(marker.getTitle(), x, y - 18, paint);
		}
	}

	private float x(LatLng p) {
		return mLeft + (float) ((p.longitude - mMinLon) * mCos * mScale);
	}

	private float y(LatLng p) {
		return mBottom - (float) ((p.latitude - mMinLat) * mScale);
	}
}
