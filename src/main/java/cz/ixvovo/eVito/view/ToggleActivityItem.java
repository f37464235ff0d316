/*
 * Shows one activity type as a selectable tile. setActivityType stores the type, and setChecked
 * looks up that type's label and off/on icons through getRes, then restyles the background, text
 * colour and icon for the checked state. The type must be set before setChecked, because the
 * switch in getRes dereferences it.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.supportStructures.Track;

public class ToggleActivityItem extends RelativeLayout
{
	private boolean isChecked;
	private Track.ActivityType mType;
	/**
	 * Holds the last lookup from getRes in the order label string, off icon, on icon.
	 */
	private int[] res = new int[3];

	public ToggleActivityItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
		res = getRes(mType);
		
		// set background
		if(isChecked)
		{
			this.setBackgroundResource(R.drawable.activity_item_bcg_on);
		}
		else
		{
			this.setBackgroundResource(R.drawable.activity_item_bcg_off);
		}
		
		// set text
		TextView tv = (TextView) this.findViewById(R.id.activityText);
		tv.setText(res[0]);
		tv.setTextColor(this.isChecked ? getResources().getColor(R.color.purple) : getResources().getColor(R.color.darkgrayText));
		
		// set icon
		ImageView image = (ImageView) this.findViewById(R.id.activityImage);
		image.setImageDrawable(null);
		// res[2] is the on icon and res[1] the off icon, so a checked Hiking tile shows hiking_on
		// and an unchecked one shows hiking_off.
		image.setImageDrawable(this.getContext().getResources().getDrawable(this.isChecked ? res[2] : res[1]));
	}

	public boolean getChecked()
	{
		return isChecked;
	}

	public void setActivityType(Track.ActivityType type)
	{
		mType = type;
	}
	
	/**
	 * Static so other code can reuse the same label and icon mapping without a view instance.
	 */
	public static int[] getRes(Track.ActivityType type)
	{
		int[] ids;
		
		switch(type)
		{			
			case Bicycle:
				ids = new int[] { R.string.labelActivityBicycling, R.drawable.cycling_off, R.drawable.cycling_on };break;
			case Hiking:
				ids = new int[] { R.string.labelActivityHiking, R.drawable.hiking_off, R.drawable.hiking_on };break;
			case Downhill:
				ids = new int[] { R.string.labelActivityDownhill, R.drawable.downhill_off, R.drawable.downhill_on };break;
			case Sky:
				ids = new int[] { R.string.labelActivitySkiing, R.drawable.skying_off, R.drawable.skying_on };break;
			case Rollerblades:
				ids = new int[] { R.string.labelActivityRollerBlading, R.drawable.inline_off, R.drawable.inline_on };break;
			// Running and any type not named above fall here.
			default:
				ids = new int[] { R.string.labelActivityRunning, R.drawable.running_off, R.drawable.running_on };
		}
		
		return ids;
	}
}
