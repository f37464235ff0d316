/*
 * Draws a recorded GPS track on a map as a speed-coloured line with labelled pins. refresh
 * converts the locations to microdegree points and finds the top speed and the bounding box, which
 * getLatSpan, getLonSpan and getAnimateTo expose for fitting the map. Each draw projects the
 * points to screen pixels into mPoints, paints a black outline and then the coloured segments, and
 * pins the start, the end and any tapped point. onTap hit-tests against the pixels from the last
 * draw, so it relies on draw having run first.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.supportStructures.MyGeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MapRouteOverlay extends Overlay {
	/**
	 * Highest speed over the track in the user's unit; the colour scale divides each point's speed
	 * by it.
	 */
	public double maxSpeed = -1; // Ve výhozím stavu je maximální rychlost nebyla zjištěna
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. yyyy HH:mm:ss");

	public ArrayList<MyGeoPoint> points;
	/**
	 * Kept beside points because drawPin reads each location's time by the same index.
	 */
	private Location[] mLocations; // kompletní data
	private Projection mProjection;
	private DisplayMetrics metrics = new DisplayMetrics();

	// extrance bodů
	private int maxLat = Integer.MIN_VALUE;
	/**
	 * Bounding box in microdegrees; the MIN/MAX starting values let the first point overwrite
	 * every bound.
	 */
	private int minLat = Integer.MAX_VALUE;
	private int maxLon = Integer.MIN_VALUE;
	private int minLon = Integer.MAX_VALUE;

	/**
	 * Index of the tapped point: 0 before any tap, -1 after a tap that hit nothing, otherwise at
	 * least 1.
	 */
	private int clickedIdx;

	// pararmetry vykreslovani
	// malovatko rychlosti
	private Paint mPaint;
	private Paint mPaint2; // ramecek
	private Bitmap pin;
	private Bitmap panel;
	/**
	 * Screen pixels of points from the latest draw, in the same order; onTap reads them too.
	 */
	private List<Point> mPoints = new ArrayList<Point>();

	public MapRouteOverlay(Location[] polohy, Context c) {
		refresh(polohy);
		pin = BitmapFactory.decodeResource(c.getResources(), R.drawable.map_pin);
		panel = BitmapFactory.decodeResource(c.getResources(), R.drawable.btn_map_small);

		// malovatko
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStrokeWidth(10.0F);
		mPaint.setColor(0xffff0000);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setDither(true);
		// 14 px against the 10 px of mPaint, so the black outline shows 2 px on each side of the
		// coloured line.
		mPaint2.setStrokeWidth(14.0F);
		mPaint2.setColor(0xff000000);
		mPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint2.setStrokeJoin(Paint.Join.ROUND);
		mPaint2.setStrokeCap(Paint.Cap.ROUND);

		metrics = c.getResources().getDisplayMetrics();
	}

	private ArrayList<MyGeoPoint> GPSPolohaToGeoPoints(Location[] polohy) {
		ArrayList<MyGeoPoint> geoPoints = new ArrayList<MyGeoPoint>();
		// The maximum is seeded from the first location, so an empty array throws here; getSpeed
		// is in m/s, and * 3.6 gives km/h before conversion to the user's unit.
		maxSpeed = Convert.SpeedToUserUnit(polohy[0].getSpeed() * 3.6);
		for (Location poloha : polohy) {
			// Degrees are scaled to integer microdegrees, e.g. latitude 50.087451 becomes
			// 50087451.
			geoPoints.add(new MyGeoPoint((int) (poloha.getLatitude() * 1E6), (int) (poloha.getLongitude() * 1E6), poloha
					.getSpeed()));
			double tempSpeed = Convert.SpeedToUserUnit(poloha.getSpeed() * 3.6);
			if (tempSpeed > maxSpeed)
				maxSpeed = tempSpeed;
		}
		// extrance bodu
		for (GeoPoint p : geoPoints) {
			minLat = Math.min(p.getLatitudeE6(), minLat);
			maxLat = Math.max(p.getLatitudeE6(), maxLat);
			minLon = Math.min(p.getLongitudeE6(), minLon);
			maxLon = Math.max(p.getLongitudeE6(), maxLon);
		}

		return geoPoints;
	}

	public void refresh(Location[] polohy) {
		// The bounds are reset because GPSPolohaToGeoPoints only widens them; without this an
		// earlier track's box would carry over.
		maxLat = Integer.MIN_VALUE;
		minLat = Integer.MAX_VALUE;
		maxLon = Integer.MIN_VALUE;
		minLon = Integer.MAX_VALUE;
		points = GPSPolohaToGeoPoints(polohy);
		mLocations = polohy;
	}

	public int getLatSpan() {
		return Math.abs(maxLat - minLat);
	}

	public int getLonSpan() {
		return Math.abs(maxLon - minLon);
	}

	public GeoPoint getAnimateTo() {
		// Midpoint of the box, e.g. latitudes 50000000 and 50100000 give 50050000.
		return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && (points != null || points.size() != 0)) {
			// The projection changes with every pan or zoom, so pixels are recomputed on each
			// draw.
			mProjection = mapView.getProjection();
			mPoints.clear();

			for (MyGeoPoint point : points) {
				mPoints.add(mProjection.toPixels(point, null));
			}

			// rameček
			for (int i = 1; i < mPoints.size(); i++) {
				// All outline segments go first, so no coloured segment is later covered by a
				// neighbour's border.
				canvas.drawLine(mPoints.get(i - 1).x, mPoints.get(i - 1).y, mPoints.get(i).x, mPoints.get(i).y, mPaint2);
			}
			for (int i = 1; i < mPoints.size(); i++) {
				// Each segment takes the colour of its end point's speed.
				mPaint.setColor(findPointColor(points.get(i)));
				canvas.drawLine(mPoints.get(i - 1).x, mPoints.get(i - 1).y, mPoints.get(i).x, mPoints.get(i).y, mPaint);
			}

			drawPin(canvas, 0); // start
			// drawPin clamps this index to the last point.
			drawPin(canvas, mLocations.length - 1); // cil

			// Index 0 is skipped since the start pin is already drawn.
			if (clickedIdx > 0)
				drawPin(canvas, clickedIdx);
		}
		// Returning false asks the map for no immediate redraw.
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Cleared first, so a tap away from the track hides the previous pin at the next draw.
		clickedIdx = -1;
		Point screenPtsTouch = new Point();
		mapView.getProjection().toPixels(p, screenPtsTouch);

		// The first point within range wins; the start point, index 0, is never chosen.
		for (int i = 1; i < points.size(); i++) {
			if (thisIsClicked(screenPtsTouch, mPoints.get(i))) {
				clickedIdx = i;
				Log.e(null, "" + clickedIdx);
				break;
			}
		}

		// false leaves the tap to other overlays.
		return false;
	}

	private boolean thisIsClicked(Point screenPtsTouch, Point screenPts) {
		int offset = 15;
		// A square reaching 15 px each way, 31 by 31 pixels, around the point.
		if (screenPtsTouch.x >= screenPts.x - offset && screenPtsTouch.x <= screenPts.x + offset
				&& screenPtsTouch.y >= screenPts.y - offset && screenPtsTouch.y <= screenPts.y + offset) {
			return true;
		}
		return false;
	}

	// Metoda vracející barvu vrcholu trasy vypočítanou podle rychlosti
	private int findPointColor(MyGeoPoint bod) {
		double val = (Convert.SpeedToUserUnit(bod.getSpeed() * 3.6)) / maxSpeed;
		// Osetrime negativni rychlosti
		if (val < 0)
			val = 0;
		// Prevracime jelikoz zelena je 0
		val = 1 - val;
		// Trace: top speed gives val 0, so red 0 and green 255; standstill gives val 1, so red 255
		// and green 0; half speed gives val 0.5, both 255, so yellow.
		double red = (0.5 + val > 1) ? 1 : val * 2;
		red *= 0xFF;

		double green = (1.5 - val > 1) ? 1 : (1.5 - val - .5) * 2;
		green *= 0xFF;

		double blue = 0;
		return Color.argb(0xFF, (int) red, (int) green, (int) blue);
	}

	private void drawPin(Canvas canvas, int where) {
		int temp = where;
		// The clamp keeps an index past the list, such as mLocations.length - 1, on the last
		// point.
		if (temp >= points.size()) {
			temp = points.size() - 1;
		}

		// Everything is anchored to this pixel: the pin's tip sits on it, and the panel sits above
		// the pin, 10 dp right of centre and 4 dp higher.
		Point screenPts = mPoints.get(temp);

		// rámeček s rychlosti
		canvas.drawBitmap(panel, screenPts.x - panel.getWidth() / 2
				+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics), screenPts.y
				- panel.getHeight() - pin.getHeight()
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics), null);

		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(70);
		textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics));
		textPaint.setAntiAlias(true);

		String name;

		// The ends get a start or end label, and inner points show their speed rounded to a whole
		// number with the unit.
		if (temp == 0 || temp == points.size() - 1) {
			if (temp == 0)
				name = eVitoApp.getAppContext().getString(R.string.start);
			else
				name = eVitoApp.getAppContext().getString(R.string.end);
		} else {
			name = String.format("%d %s", Math.round(Convert.SpeedToUserUnit(points.get(where).getSpeed() * 3.6)),
					Convert.SpeedUserUnit());
		}

		Rect textBound = new Rect();
		textPaint.getTextBounds(name, 0, name.length(), textBound);

		// Text wider than the panel less 10 dp is shortened, with an ellipsis, until it fits.
		if (textBound.width() > panel.getWidth()
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)) {
			name += "...";
			while (textBound.width() > panel.getWidth()
					- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)) {
				name = name.substring(0, name.length() - 4) + "...";
				textPaint.getTextBounds(name, 0, name.length(), textBound);
			}
		}

		canvas.drawText(name, screenPts.x - panel.getWidth() / 2
				+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, metrics), screenPts.y
				- pin.getHeight() - panel.getHeight()
				+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.5f, metrics), textPaint);
		textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.5f, metrics));

		canvas.drawBitmap(pin, screenPts.x - pin.getWidth() / 2, screenPts.y - pin.getHeight(), null);

		textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.5f, metrics));
		// The timestamp uses the unclamped index, so it is drawn only when that index lies inside
		// mLocations; it sits 30 dp below the panel's top.
		if (where >= 0 && mLocations != null && where < mLocations.length) {
			canvas.drawText(sdf.format(mLocations[where].getTime()), screenPts.x - panel.getWidth() / 2
					+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, metrics), screenPts.y
					- pin.getHeight() - panel.getHeight()
					+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics), textPaint);
		}
	}
}
