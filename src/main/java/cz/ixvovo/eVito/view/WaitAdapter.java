/*
 * Lists every activity type as a ToggleActivityItem and keeps one of them selected, like a radio
 * group. A SparseBooleanArray keyed by position holds the selection. Clicks move the true flag and
 * refresh the list, and getSelectedActivity reads the selection back.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.supportStructures.Track;

public class WaitAdapter extends BaseAdapter implements View.OnClickListener
{
	private LayoutInflater mInflater;
	private SparseBooleanArray mIndexes;

	public WaitAdapter(Context context, Track.ActivityType lastActivity)
	{
		mInflater = LayoutInflater.from(context);
		mIndexes = new SparseBooleanArray(getCount());
		int counter = 0;
		for(Track.ActivityType type : Track.ActivityType.values())
		{
			// Keys are inserted as 0..n-1 in enum order, so any index returned by indexOfValue
			// equals the position key, which onClick and getSelectedActivity rely on.
			mIndexes.put(counter, type == lastActivity);
			counter++;
		}
	}

	public int getCount()
	{
		return Track.ActivityType.values().length;
	}

	public Object getItem(int index)
	{
		return Track.ActivityType.values()[index];
	}

	public long getItemId(int index)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ToggleActivityItem tai;

		if(convertView == null)
		{
			tai = (ToggleActivityItem) mInflater.inflate(R.layout.activity_item, parent, false);
			tai.setOnClickListener(this);
		}
		else
		{
			tai = (ToggleActivityItem) convertView;
		}

		// The tag is set on every bind so that a recycled view reports its current position to
		// onClick.
		tai.setTag(position);
		tai.setActivityType((Track.ActivityType) getItem(position));
		tai.setChecked(mIndexes.get(position));

		return tai;
	}

	public Track.ActivityType getSelectedActivity()
	{
		return Track.ActivityType.values()[mIndexes.indexOfValue(true)];
	}
	
	@Override
	public void onClick(View v)
	{
		int index = (Integer) v.getTag();
		// Clicking the item that is already selected changes nothing and skips the refresh.
		if(index != mIndexes.indexOfValue(true))
		{
			mIndexes.put(mIndexes.indexOfValue(true), false);
			mIndexes.put(index, true);
			this.notifyDataSetChanged();
		}
	}
}
