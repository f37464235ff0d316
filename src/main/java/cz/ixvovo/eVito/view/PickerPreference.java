/*
 * A dialog preference that edits a duration stored as whole seconds through a 24-hour TimePicker.
 * The initial value, read at setup, fills the picker when the dialog is bound; confirming with the
 * positive button saves hours * 3600 + minutes * 60 and notifies listeners.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import cz.ixvovo.eVito.R;

public class PickerPreference extends DialogPreference {
	private TimePicker mPicker;
	/**
	 * Stored seconds; while null, the picker keeps its own time.
	 */
	private Integer initialValue;
	/**
	 * The minute the listener last set, so it can tell its own change from the user's.
	 */
	private int expectedValue;

	public PickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPicker = (TimePicker) view.findViewById(R.id.timePicker);
		mPicker.setIs24HourView(true);
		mPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        if (initialValue != null) {
            mPicker.setCurrentHour(initialValue / 3600);
            // E.g. 5400 s gives hour 1 and minute (5400 - 3600) / 60 = 30.
            mPicker.setCurrentMinute((initialValue - (initialValue / 3600) * 3600) / 60);
            // Primes the listener with the shown minute, so the first real change is measured from
            // it.
            expectedValue = (initialValue - mPicker.getCurrentHour() * 3600) / 60;
        }
		// Minutes snap to 5-minute steps in the direction of change, e.g. 10→11 gives 15, 10→9
		// gives 5 and 0→59, the wrap down, gives 55. 0:00 is not allowed and becomes 0:05.
		// setCurrentMinute fires this listener again, but it stops because expectedValue already
		// matches.
		mPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (hourOfDay == 0 && minute == 0) {
					expectedValue = 5;
					view.setCurrentMinute(expectedValue);
				}
				if (minute != expectedValue) {
					if (minute < expectedValue || minute - expectedValue > 30)
						expectedValue = minute - minute % 5;
					else
						expectedValue = 5 - minute % 5 + minute;
					if (expectedValue == 0 || expectedValue == 60)
						expectedValue = hourOfDay == 0 ? 5 : 0;
					view.setCurrentMinute(expectedValue);
				}
			}
		});
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// E.g. 1:30 is saved as 5400.
			initialValue = mPicker.getCurrentHour() * 3600 + mPicker.getCurrentMinute() * 60;
			persistInt(initialValue);
			callChangeListener(initialValue);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// A numeric default is used directly, any other value is parsed as text, and no default
		// gives 1.
		int def = (defaultValue instanceof Number) ? (Integer) defaultValue : (defaultValue != null ? Integer.parseInt(defaultValue
				.toString()) : 1);
		if (restore)
			initialValue = getPersistedInt(def);
		else
			initialValue = (Integer) defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getInt(index, 1);
	}
}
