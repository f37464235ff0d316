/*
 * Shows one selectable icon item that works in one of three modes: start-screen item, track-detail
 * item or history filter. Each of the three setters stores its own enum and switches the mode.
 * setChecked uses the mode to pick the matching lookup, which returns an off drawable and an on
 * drawable, and then shows either the on icon with the arrow or the off icon alone. A click on an
 * unchecked item that has a listener marks it checked, reports the current mode's enum to the
 * listener and then redraws. Clicks never uncheck it, so unchecking is left to callers of
 * setChecked.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivityDetail;
import cz.ixvovo.eVito.activity.FragHistory;

public class ToggleStartActivityItem extends RelativeLayout implements View.OnClickListener
{
	public static enum StartActivityItemType { speed, map, energy, customize }
	public static enum WorkMode { activity, trackDetail, historyFilter }
	
	private StartActivityItemType mType;
	private ActivityDetail.DetailItemType mTypeDetail;
	private FragHistory.HistoryFilterType mTypeFilter;
	/**
	 * Null until one of the three type setters runs; setChecked and onClick switch on it, so a
	 * setter must come first.
	 */
	private WorkMode mMode;
	private OnItemCheckedChangeListener mListener;
	private boolean isChecked;

	public ToggleStartActivityItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setOnClickListener(this);
	}
	
	public void setItemType(StartActivityItemType type)
	{
		mType = type;
		mMode = WorkMode.activity;
	}
	
	public void setItemDetailType(ActivityDetail.DetailItemType type)
	{
		mTypeDetail = type;
		mMode = WorkMode.trackDetail;
	}
	
	public void setItemHistoryFilter(FragHistory.HistoryFilterType type)
	{
		mTypeFilter = type;
		mMode = WorkMode.historyFilter;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
		
		// Each lookup returns {off, on}, so index 0 is drawn when the item is unchecked and index
		// 1 when it is checked.
		int[] res = new int[2];
		
		switch(mMode)
		{
			case activity:
				res = getRes(mType); break;
			case trackDetail:
				res = getResDetail(mTypeDetail); break;
			case historyFilter:
				res = getResFilter(mTypeFilter); break;
		}
	
		ImageView item = (ImageView) this.findViewById(R.id.startActivityItemImage);
		ImageView arrow = (ImageView) this.findViewById(R.id.startActivityItemArrow);
		item.setImageDrawable(null);
		
		if(this.isChecked)
		{
			arrow.setVisibility(View.VISIBLE);
			item.setImageDrawable(this.getContext().getResources().getDrawable(res[1]));
		}
		else
		{
			arrow.setVisibility(View.GONE);
			item.setImageDrawable(this.getContext().getResources().getDrawable(res[0]));
		}
	}

	public boolean getChecked()
	{
		return isChecked;
	}
	
	private int[] getRes(StartActivityItemType type)
	{
		int[] ids;
		
		switch(type)
		{			
			case speed:
				ids = new int[] { R.drawable.start_speed_off, R.drawable.start_speed_on };break;
			case energy:
				ids = new int[] { R.drawable.start_energy_off, R.drawable.start_energy_on };break;
			case map:
				ids = new int[] { R.drawable.start_map_off, R.drawable.start_map_on };break;
			default: // customize
				ids = new int[] { R.drawable.start_star_off, R.drawable.start_star_on };
		}
		
		return ids;
	}
	
	private int[] getResDetail(ActivityDetail.DetailItemType type)
	{
		int[] ids;
		
		switch(type)
		{			
			case overview:
				ids = new int[] { R.drawable.item_track_icon_off, R.drawable.item_track_icon_on };break;
			case overview2:
				ids = new int[] { R.drawable.item_track_icon_second_off, R.drawable.item_track_icon_second_on };break;
			case map:
				ids = new int[] { R.drawable.detail_map_off, R.drawable.detail_map_on };break;
			case speed:
				ids = new int[] { R.drawable.detail_speed_off, R.drawable.detail_speed_on };break;
			case energy:
				ids = new int[] { R.drawable.detail_energy_off, R.drawable.detail_energy_on };break;
			case altitude:
				ids = new int[] { R.drawable.detail_altitude_off, R.drawable.detail_altitude_on };break;
			// bpm and any other detail type land here.
			default: // bpm
				ids = new int[] { R.drawable.detail_bpm_off, R.drawable.detail_bpm_on };
		}
		
		return ids;
	}
	
	private int[] getResFilter(FragHistory.HistoryFilterType type)
	{
		int[] ids;
		
		switch(type)
		{			
			case tono:
				ids = new int[] { R.drawable.big_tonometr_off, R.drawable.big_tonometr_on };break;
			case gluco:
				ids = new int[] { R.drawable.big_glukometr_off, R.drawable.big_glukometr_on };break;
			case pedo:
				ids = new int[] { R.drawable.big_pedometr_off, R.drawable.big_pedometr_on };break;
			case weight:
				ids = new int[] { R.drawable.big_vaha_off, R.drawable.big_vaha_on };break;
			// Any filter type not named above gets the big_trasa icons.
			default:
				ids = new int[] { R.drawable.big_trasa_off, R.drawable.big_trasa_on };
		}
		
		return ids;
	}
	
	public interface OnItemCheckedChangeListener
	{
		public void onItemCheckedChange(Enum<?> item, boolean isChecked);
	}

	public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// Items that are already checked, or that have no listener, ignore the click entirely, so
		// the state never flips back to false here.
		if(!isChecked && mListener != null)
		{
			isChecked = !isChecked;
					
			switch(mMode)
			{
				case activity:
					// The listener receives the enum for the active mode, for example
					// StartActivityItemType.map in activity mode, and isChecked is already true
					// when it is called.
					mListener.onItemCheckedChange(mType, isChecked); break;
				case trackDetail:
					mListener.onItemCheckedChange(mTypeDetail, isChecked); break;
				case historyFilter:
					mListener.onItemCheckedChange(mTypeFilter, isChecked); break;
			}
			
			// Redrawing comes after the callback, so the listener runs before the icon and arrow
			// change.
			setChecked(isChecked);
		}
	}
}
