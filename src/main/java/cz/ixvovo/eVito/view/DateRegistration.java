/*
 * Date picker dialog fragment: newInstance stores a millisecond timestamp in the arguments, and
 * onCreateDialog splits it into year, month and day to open a DatePickerDialog that reports the
 * chosen date to the host activity.
 */
package cz.ixvovo.eVito.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRegistration extends DialogFragment {

	private DatePickerDialog.OnDateSetListener mListener;

	public static DateRegistration newInstance(long milis) {
		DateRegistration fragment = new DateRegistration();
		Bundle args = new Bundle();
		args.putLong("date", milis);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDateSetListener, otherwise this cast throws when the
		// fragment attaches.
		mListener = (DatePickerDialog.OnDateSetListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		GregorianCalendar register = new GregorianCalendar();
		// The timestamp is read in the device's default time zone, so the day shown depends on
		// that zone.
		register.setTimeInMillis(getArguments().getLong("date"));

		// Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so no
		// adjustment is needed.
		return new DatePickerDialog(getActivity(), mListener, register.get(Calendar.YEAR), register.get(Calendar.MONTH), register.get(Calendar.DAY_OF_MONTH));
	}
}
