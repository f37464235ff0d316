/*
 * Shows one stored track as swipeable pages, with a strip of toggle tabs above them. onCreate
 * loads the track, its locations and its heart-rate points. It keeps in mContent only the page
 * types the data supports, and builds both the pager adapter and one tab per entry from that same
 * list, so a position in mContent is the shared index between tabs and pages. A checked tab moves
 * the pager, and a newly selected page re-checks its tab. The map fragment's touch listener is
 * passed to the pager only while the map page is current.
 */
package cz.ixvovo.eVito.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.BitmapManager;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.NoTouchPager;
import cz.ixvovo.eVito.view.ToggleStartActivityItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityDetail extends ActivityRoot implements ToggleStartActivityItem.OnItemCheckedChangeListener, ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener
{
	private final static int NUM_ITEMS = 2;
	
	public enum DetailItemType { overview, overview2, map, speed, energy, altitude, bpm }
	
	
	public Track mTrack;
	/**
	 * Tab views keyed by page type. The enum constants stay strongly reachable, so the weak map
	 * does not drop these entries while the class is loaded.
	 */
	private Map<DetailItemType, ToggleStartActivityItem> mView = new WeakHashMap<DetailItemType, ToggleStartActivityItem>();
	/**
	 * Records which tab is checked; indexOfValue(true) below finds the first checked entry.
	 */
	private SparseBooleanArray mIndexes = new SparseBooleanArray();
	private DetailAdapter mAdapter;
	/**
	 * Page type currently shown, changed by both tab presses and page swipes.
	 */
	private DetailItemType actual;
	private NoTouchPager mPager;
	private PageListener mListener;
	private HorizontalScrollView hsv;
	private boolean isRunning;
	private ArrayList<DetailItemType> mContent;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The caller gets this result code however the activity ends, because nothing later in
		// this class sets another.
		setResult(6);
		
		setContentView(R.layout.track_detail);
		
		mPager = (NoTouchPager) findViewById(R.id.detailPager);
		mPager.requestTransparentRegion(mPager);
		
		int trackId;
		// Saved state wins over the intent, so a recreated activity reopens the same track; -1 is
		// used when neither holds the key.
		if (savedInstanceState != null)
			trackId = savedInstanceState.getInt("selectedTrack", -1);
		else
			trackId = getIntent().getIntExtra("selectedTrack", -1);
		
		isRunning = getIntent().getBooleanExtra("running", false);
		
		
		// The overview starts as both the checked tab and the first page.
		mIndexes.put(DetailItemType.overview.ordinal(), true);
		actual = DetailItemType.overview;
		
		mTrack = TrackMeta.getTrack(getContentResolver(), trackId);
		// Points and heart rates must be loaded here, because BitmapManager is initialised with
		// this track and the filter below reads points and hrValues.
		mTrack.loadLocations();
		mTrack.hrValues = Arrays.asList(HRMMeta.getPoints(getContentResolver(), trackId));
        
		BitmapManager.INSTANCE.initiliaze(mTrack, this);
		
		// only offer the pages the track has data for
		mContent = new ArrayList<DetailItemType>();
		// Example: a track with points but no heart-rate values yields overview, overview2, map,
		// speed, energy, altitude. A track with heart rates but no points yields overview, bpm.
		for(DetailItemType item : DetailItemType.values())
		{
			switch (item) {
			case altitude:
			case map:
			case speed:
			case energy:
			case overview2:
				if ((mTrack.points == null) || (mTrack.points.length == 0))
					continue;
				break;
			case bpm:
				if ((mTrack.hrValues == null) || (mTrack.hrValues.size() == 0))
					continue;
			// A bpm entry that has values falls through to this break and is added.
			default:
				break;
			}
			mContent.add(item);
		}
		mAdapter = new DetailAdapter(getSupportFragmentManager(), mContent);

		ToggleStartActivityItem reusable;
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout)findViewById(R.id.detailItemContainer);
		for(DetailItemType item : mContent)
		{
			reusable = (ToggleStartActivityItem) inflater.inflate(R.layout.start_activity_item, ll, false);
			reusable.setItemDetailType(item);
			reusable.setOnItemCheckedChangeListener(this);
			reusable.setChecked(item == actual);
			
			mView.put(item, reusable);
			mIndexes.put(item.ordinal(), reusable.getChecked());
			ll.addView(reusable);
		}
		// pad the tab strip with empty items
		if (mContent.size() < 4)
		{
			for(int i =  mContent.size(); i <= 4; i++)
			{
				reusable = (ToggleStartActivityItem) inflater.inflate(R.layout.start_activity_item, ll, false);
				ll.addView(reusable);
			}
		}
		

		hsv = (HorizontalScrollView)findViewById(R.id.detailScrollContainer); 
		
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(this);	
		// Keeps one page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle icicle) 
	{
		super.onSaveInstanceState(icicle);
		icicle.putInt("selectedTrack", mTrack.getID());
	}
	
	
	@Override public void onPause() 
	{
		super.onPause();
		// The manager is shut down only when leaving for good. A rotation pauses without
		// finishing, so the state set up in onCreate stays.
		if (isFinishing())
			BitmapManager.INSTANCE.shutDownManager();
	}
	
	
	@Override
	public void onItemCheckedChange(Enum<?> type, boolean isChecked) 
	{
		// Only a newly checked tab drives the pager; an unchecked call just records the state
		// below.
		if (isChecked)
		{
			actual = (DetailItemType) type;
			
			int indexLast = mIndexes.indexOfValue(true);

			mView.get(mContent.get(indexLast)).setChecked(false);
			mIndexes.put(indexLast, false);
			
			// An index in mContent is the pager position, since the adapter was built from the
			// same list.
			mPager.setCurrentItem(mContent.indexOf(actual));
			
			// mListener stays null until the adapter has created the map fragment.
			if (actual == DetailItemType.map && (mListener != null))
				mPager.setMapListener(mListener);
			else
				mPager.setMapListener(null);			
		}
		mIndexes.put(mContent.indexOf(type), isChecked);
	}
	
	public interface PageListener
	{
		public boolean onMapTouchEvent(MotionEvent event);
	}


	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


	@Override
	public void onPageSelected(int position) 
	{
		actual = mContent.get(position);
		// Example: with at least 4 entries, speed, energy, altitude and bpm (ordinals 3 to 6)
		// scroll the strip right, and overview, overview2 and map scroll it left.
		if (mIndexes.size() >= 4)
		{
			if (actual.ordinal() >= 3)
				hsv.arrowScroll(View.FOCUS_RIGHT);
			else
				hsv.arrowScroll(View.FOCUS_LEFT);
		}
		
		int indexLast = mIndexes.indexOfValue(true);
		// If no tab is recorded as checked, nothing is re-checked and the map listener is left
		// unchanged.
		if (indexLast != -1)
		{
			mView.get(mContent.get(indexLast)).setChecked(false);
			mIndexes.put(indexLast, false);
			
			mView.get(actual).setChecked(true);		
			mIndexes.put(mContent.indexOf(actual), true);

			if (actual == DetailItemType.map && (mListener != null))
				mPager.setMapListener(mListener);
			else
				mPager.setMapListener(null);	
		}
	}

	
	/**
	 * Creates each page's fragment from its type in the shared content list;
	 * FragmentStatePagerAdapter calls getItem only when a page's fragment must be created.
	 */
	public class DetailAdapter extends FragmentStatePagerAdapter
	{
		private ArrayList<DetailItemType> mContent;

		public DetailAdapter(FragmentManager fm, ArrayList<DetailItemType> content) 
		{
			super(fm);
			mContent = content;
		}

		@Override
		public int getCount() { return mContent.size(); }

		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment;
			switch (mContent.get(position))
			{
				case overview:
				case overview2:
					fragment = FragOverview.newInstance(isRunning, mContent.get(position));
					break;
				case altitude:
					fragment = FragChart.newInstance(FragChart.GraphType.altitude);
					break;
				case bpm:
					fragment = FragChart.newInstance(FragChart.GraphType.bpm);
					break;
				case speed:
					fragment = FragChart.newInstance(FragChart.GraphType.speed);
					break;
				case energy:
					fragment = FragChart.newInstance(FragChart.GraphType.calories);
					break;
				case map:
	
					FragMap mapFragment = FragMap.newInstance();
					fragment = mapFragment;
					// As a side effect, this makes the new map fragment the pager's map touch
					// target.
					mListener = mapFragment;
					break;
				default:
					fragment = FragChart.newInstance(FragChart.GraphType.speed);
					break;
			}
			return fragment;
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Reloads the track so changes made while the dialog was open are shown, with its points
		// and heart rates as onCreate loads them.
		mTrack = TrackMeta.getTrack(getContentResolver(), mTrack.getID());	
		mTrack.loadLocations();
		mTrack.hrValues = Arrays.asList(HRMMeta.getPoints(getContentResolver(), mTrack.getID()));
		
		// For a position the pager already holds, instantiateItem returns the existing fragment.
		// Only an overview page gets the reloaded track; other pages are not refreshed.
		Fragment f = (Fragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());

        if (f instanceof FragOverview) 
        	((FragOverview) f).onDismissDialog(mTrack);
	}
}
