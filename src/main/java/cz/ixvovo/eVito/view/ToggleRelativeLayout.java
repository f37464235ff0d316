/*
 * Draws one tab of the tab menu. setMenuType picks the tab's icon and label, plus a text colour
 * state list for settings, and setChecked then swaps the icon, text colour and arrow to show
 * selection. setMenuType has to run first, since setChecked reads the resource array that it fills
 * and that array holds zeros until then. Tabs of the settings type ignore setChecked and keep
 * their state-list styling.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.FragTabMenu;

public class ToggleRelativeLayout extends RelativeLayout
{
	private boolean isChecked;
	private FragTabMenu.TabMenuType menuType;
	/**
	 * Index 0 is the off drawable, index 1 the on drawable or a colour state list, and index 2 the
	 * label string.
	 */
	private int[] res = new int[3];

	public ToggleRelativeLayout(Context context)
	{
		super(context);
	}
	
	public ToggleRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setChecked(boolean isChecked)
	{
		// For settings tabs isChecked is left unchanged, so getChecked keeps reporting the earlier
		// value.
		if(menuType != FragTabMenu.TabMenuType.settings)
		{
			this.isChecked = isChecked;
			ImageView image = (ImageView) this.findViewById(R.id.tabImage);
			TextView tv = (TextView) this.findViewById(R.id.tabText);
			ImageView arrow = (ImageView) this.findViewById(R.id.tabArrow);
			
			image.setImageDrawable(null);
			
			if(this.isChecked)
			{
				image.setImageDrawable(this.getContext().getResources().getDrawable(res[1]));
				tv.setTextColor(this.getResources().getColor(R.color.purple));
				arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				image.setImageDrawable(this.getContext().getResources().getDrawable(res[0]));
				tv.setTextColor(this.getResources().getColor(R.color.darkgray));
				arrow.setVisibility(View.GONE);
			}
		}
	}

	public boolean getChecked()
	{
		return isChecked;
	}

	public void setMenuType(FragTabMenu.TabMenuType type)
	{
		this.menuType = type;
		// tag for onclick action of layout
		this.setTag(type);
		
		res = getRes(menuType);
		
		ImageView image = (ImageView) this.findViewById(R.id.tabImage);
		image.setImageResource(res[0]);
		TextView tv = (TextView) this.findViewById(R.id.tabText);
		tv.setText(res[2]);
		
		// Only settings gets a state-list text colour here; the other tabs get their colour from
		// setChecked.
		if(this.menuType == FragTabMenu.TabMenuType.settings)
		{
			tv.setTextColor(this.getResources().getColorStateList(res[1]));
		}
	}
	
	private int[] getRes(FragTabMenu.TabMenuType type)
	{
		int[] ids;
		
		switch(type)
		{
			case activity:
				ids = new int[] { R.drawable.tab_aktivity_off, R.drawable.tab_aktivity_on, R.string.tabMenuActivity };break;
			case history:
				ids = new int[] { R.drawable.tab_history_off, R.drawable.tab_history_on, R.string.tabMenuHistory };break;
			case antDevices:
				ids = new int[] { R.drawable.tab_next_off, R.drawable.tab_next_on, R.string.antDevices };break;
			case settings:
				ids = new int[] { R.drawable.tab_item_settings_bcg, R.color.tab_item_text_selector, R.string.tabMenuSettings };break;
			// Covers the more tab and any type not named above.
			default: // more
				ids = new int[] { R.drawable.tab_item_next_bcg, R.color.tab_item_text_selector, R.string.tabMenuNext };		
		}
		
		return ids;
	}
}
