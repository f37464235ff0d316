/*
 * Draws a recorded track on a Google map: onStart takes the point array from the hosting
 * ActivityDetail's track, and onResume draws it. displayLocation reduces the points with DRPFilter
 * and gathers the top speed and the coordinate bounds. It then draws each segment as a thick
 * outline with a thinner speed-coloured line on top, adds start and end markers, and fits the
 * camera to the bounds. findPointColor maps a point's speed, relative to maxSpeed, onto a
 * red-to-green scale.
 */
package cz.ixvovo.eVito.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.common.DRPFilter;
import cz.ixvovo.eVito.supportStructures.MyGeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragMap extends SupportMapFragment implements ActivityDetail.PageListener
{
public static final String ID = "id";
private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. yyyy HH:mm:ss", Locale.getDefault());
private Location[] mLocations;
/**
 * Bounds start at the opposite integer extremes so the first point replaces them; they are not
 * reset between draws, so each redraw keeps the widest box seen so far.
 */
private double maxLat = Integer.MIN_VALUE;
private double minLat = Integer.MAX_VALUE;
private double maxLon = Integer.MIN_VALUE;
private double minLon = Integer.MAX_VALUE;

/**
 * Double.MIN_VALUE is the smallest positive double, so findPointColor never divides by zero even
 * when every speed is 0.
 */
public double maxSpeed = Double.MIN_VALUE;

public static FragMap newInstance()
{
  FragMap fm = new FragMap();
  Bundle b = new Bundle();

  b.putString("dummy", "dummy");

  fm.setArguments(b);
  return fm;
}

@Override
public void onStart()
{
  super.onStart();
  mLocations = ((ActivityDetail) getActivity()).mTrack.points;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
{
  View layout = super.onCreateView(inflater, container, savedInstance);

  // je zde kvůli tomu aby mi to neblokovalo zobrazení taby - hack, jinak bych ho nepouzil
  FrameLayout frameLayout = new FrameLayout(getActivity());
  frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

  ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
 
  return layout;
}

@Override
public void onResume()
{
  super.onResume();
  displayLocation(mLocations);
}

private void displayLocation(Location[] locations)
{
  final GoogleMap map = this.getMap();
  // Draws nothing while the points array or the map is unavailable; otherwise the array needs at
  // least one element for the markers.
  if (locations == null || map == null) return;
  map.clear();
  
  List<MyGeoPoint> reduced = DRPFilter.reduceWithTolerance(mLocations, 10);
  
  for (MyGeoPoint point : reduced) {
    // Speed is multiplied by 3.6, turning metres per second into km/h, before conversion to the
    // user's unit.
    maxSpeed =  Math.max(maxSpeed, Convert.SpeedToUserUnit(point.getSpeed() * 3.6d));
    
    minLat = Math.min(point.getLatitudeE6() / 1E6, minLat);
    maxLat = Math.max(point.getLatitudeE6() / 1E6, maxLat);

    minLon = Math.min(point.getLongitudeE6() /1E6, minLon);
    maxLon = Math.max(point.getLongitudeE6() /1E6, maxLon);
  }  

  Location begin;
  Location end;
  // pro hezčí vypadající linky
  for (int i = reduced.size()-1; i > 0; i--) {

    // Walking from the last point back, each pair gets a width-12 default-coloured line, then a
    // width-9 line over it coloured by the later point's speed, giving an outlined look.
    begin = makeLocationFromGeoPoint(reduced.get(i));
    end = makeLocationFromGeoPoint(reduced.get(i - 1));

    PolylineOptions opt = new PolylineOptions().add(
      new LatLng(begin.getLatitude(), begin.getLongitude()), 
      new LatLng(end.getLatitude(), end.getLongitude()))
      .width(12);
    
    map.addPolyline(opt);
  
    opt = new PolylineOptions().add(
      new LatLng(begin.getLatitude(), begin.getLongitude()), 
      new LatLng(end.getLatitude(), end.getLongitude())).color(findPointColor(reduced.get(i)))
      .width(9);
    
    map.addPolyline(opt);
  }
  
  Date temp = new Date();
  temp.setTime(locations[0].getTime());
  map.addMarker(new MarkerOptions().position(new LatLng(locations[0].getLatitude(), locations[0].getLongitude())).title(getString(R.string.start)).snippet(sdf.format(temp)));
  
  temp.setTime(locations[locations.length -1].getTime());
  map.addMarker(new MarkerOptions().position(
    new LatLng(locations[locations.length -1].getLatitude(), 
      locations[locations.length -1].getLongitude())).title(getString(R.string.end)).snippet(sdf.format(temp)));

  final LatLngBounds bound = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
  
  // ROVNÁ CELOU TRASU NA OBRAZOVKU
  GoogleMap.OnCameraChangeListener listener = new GoogleMap.OnCameraChangeListener()
  {
    
    @Override
    public void onCameraChange(CameraPosition position)
    {
      // newLatLngBounds needs the map laid out, so the fit with 5 pixels of padding waits for the
      // first camera change; removing the listener afterwards stops later pans from snapping back.
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 5));
      map.setOnCameraChangeListener(null);
      
    }
  };
  
  map.setOnCameraChangeListener(listener);

}
  
/**
 * E6 coordinates are integer millionths of a degree, e.g. 50087000 becomes 50.087.
 */
private Location makeLocationFromGeoPoint(GeoPoint point){
  Location l = new Location("");
  l.setLatitude(point.getLatitudeE6()/1E6);
  l.setLongitude(point.getLongitudeE6()/ 1E6);
  return l;
}

@Override
public boolean onMapTouchEvent(MotionEvent ev) {
  this.getView().onTouchEvent(ev);
  return false;
}

// funkce pro barvu
private int findPointColor(MyGeoPoint poloha)
{
  // The ratio is inverted so the slowest point gives 1 and the fastest 0; red stays full above 0.5
  // and green stays full below 0.5. For ratio 0.25: inverted 0.75, r = 1, g = (1.5 - 0.75 - 0.5) *
  // 2 = 0.5, giving argb(255, 255, 127, 0), orange; ratio 1 gives pure green, ratio 0 pure red.
  double speed = Convert.SpeedToUserUnit(poloha.getSpeed() * 3.6d) / maxSpeed;

  if (speed < 0)
    speed = 0;

  speed = 1 - speed;

  double r = 1;
  double g = 1;
  double b = 0;

  if (speed + 0.5 > 1) {
    r = 1;
  } else {
    r = speed * 2;
  }

  if (1.5 - speed > 1) {
    g = 1;
  } else {
    g = (1.5 - speed - 0.5) * 2;
  }

  return Color.argb(255, (int) (r * 255), (int) (g * 255), (int) b);
}

}
