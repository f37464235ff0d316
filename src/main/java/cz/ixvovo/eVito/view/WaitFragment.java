/*
 * Shows an indeterminate, non-cancelable progress dialog with the waiting message. It wraps show
 * and dismissAllowingStateLoss so that an IllegalStateException raised while showing or dismissing
 * is swallowed instead of thrown.
 */
package cz.ixvovo.eVito.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cz.ixvovo.eVito.R;

public class WaitFragment extends DialogFragment
{
	public static WaitFragment newInstance()
	{
		WaitFragment fragment = new WaitFragment();
		
		Bundle args = new Bundle();
		// Gives the fragment a non-empty arguments bundle; nothing in this class reads the entry.
		args.putString("dummy", "dummy");
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		// Stays -1 when showing fails; otherwise it carries the value returned by super.show.
		int result = -1;
		try
		{
			result = super.show(transaction, tag);
		}
		catch(IllegalStateException e)
		{
			// ignored
		}
		
		return result;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		try
		{
			super.show(manager, tag);
		}
		catch(IllegalStateException e)
		{
			// ignored
		}
	}

	@Override
	public void dismissAllowingStateLoss()
	{
		try
		{
			super.dismissAllowingStateLoss();
		}
		catch(IllegalStateException e)
		{
			
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.waiting));
	    dialog.setIndeterminate(true);
	    dialog.setCancelable(false);
	    
	    return dialog;
	}
}
