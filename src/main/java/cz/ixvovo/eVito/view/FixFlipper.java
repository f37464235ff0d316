/*
 * A ViewFlipper with the two-argument constructor that XML inflation uses, and a guarded detach.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that layouts can hold. Some platform versions throw IllegalArgumentException from
 * onDetachedFromWindow when the flipper's receiver is already gone; that is caught here.
 */
public class FixFlipper extends ViewFlipper
{
	public FixFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		try
		{
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e)
		{
			// stopFlipping is called so automatic flipping is off even though the normal detach
			// did not complete.
			stopFlipping();
		}
	}
}
