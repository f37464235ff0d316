/*
 * Turns a two-child ViewSwitcher into a toggle: checked shows child 0, unchecked shows child 1.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewSwitcher;

public class ToggleSwitcher extends ViewSwitcher
{
	/**
	 * Starts as true, but the displayed child only follows it once setChecked is called.
	 */
	private boolean isChecked = true;

	public ToggleSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
		if(this.isChecked)
		{
			this.setDisplayedChild(0);
		}
		else
		{
			this.setDisplayedChild(1);
		}
	}

	public boolean getChecked()
	{
		return isChecked;
	}
}
