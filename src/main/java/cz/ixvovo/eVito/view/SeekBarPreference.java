/*
 * A preference shown as a seek bar with a title and a value label. The bar's progress is an offset
 * from minimum; with decimalPlace set, values are scaled by decimalPlace × 10 and shown in half
 * units. Defaults are clamped and turned into that offset, the initial value is persisted in user
 * units, dragging updates the label through onProgressChanged, and releasing the bar writes the
 * value to shared preferences.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.ixvovo.eVito.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	public String unit = "";
	public int minimum = 1;
	public int maximum = 100;
	public int interval = 1;

	/**
	 * Scale switch read from the defaultValue attribute; when positive, bounds and defaults are
	 * multiplied by decimalPlace × 10.
	 */
	private int decimalPlace = 0;
	private TextView monitorBox;
	boolean firstRun = false;
	/**
	 * Last accepted progress, restored when a change listener rejects a new one.
	 */
	private float oldValue = 50;

	public SeekBarPreference(Context context) {
		super(context);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValuesFromXml(attrs);

	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void setValuesFromXml(AttributeSet attrs) {
		try {
			// A missing or non-numeric attribute leaves the field unchanged, as the exception is
			// ignored.
			int dec = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
					"defaultValue"));
			this.decimalPlace = dec;
		} catch (Exception ex) {
		}

		try {
			// The tag picks a unit label; any other number leaves the unit empty.
			int tag = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag"));

			switch (tag) {
			case 1:
				unit = this.getContext().getString(R.string.unitKilogram);
				break;

			case 2:
				unit = this.getContext().getString(R.string.unitCentimeter);
				break;

			case 3:
				unit = this.getContext().getString(R.string.unitYears);
				break;

			case 4:
				unit = this.getContext().getString(R.string.unitMeter);
				break;

			case 5:
				unit = this.getContext().getString(R.string.unitSecond);
				break;
			}
		} catch (Exception ex) {
		}

		maximum = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		minimum = attrs.getAttributeIntValue("http://robobunny.com", "min", 0);

		if (decimalPlace > 0) {
			// E.g. with decimalPlace 1, a max of 150 becomes 1500, so the bar moves in tenths.
			minimum = minimum * decimalPlace * 10;
			maximum = maximum * decimalPlace * 10;
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.seekbar_preferences, null);

		// title
		TextView view = (TextView) layout.findViewById(R.id.seekbarTitle);
		view.setText(getTitle());
		// seekBar
		SeekBar bar = (SeekBar) layout.findViewById(R.id.seekbar);
		// Progress runs from 0 to maximum - minimum; the minimum is added back when showing or
		// saving.
		bar.setMax(maximum - minimum);
		bar.setProgress((int) oldValue);

		bar.setOnSeekBarChangeListener(this);

		// monitor box
		monitorBox = (TextView) layout.findViewById(R.id.seekbarValue);

		int offset = minimum;

		// Right after a default was read, the label shows progress without the minimum; the flag
		// then clears.
		if (firstRun) {
			offset = 0;
		}

		if (decimalPlace > 0) {
			// E.g. progress 605 with minimum 100: 705 / 5 = 141, and / 2 gives 70.5, so the label
			// moves in half units.
			float value = Math.round((((float) bar.getProgress() + (float) offset) / 5)) / 2f;
			monitorBox.setText(String.format("%.1f", value) + " " + unit);
		} else {
			monitorBox.setText((bar.getProgress() + offset) + " " + unit);
		}

		firstRun = false;

		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Snaps to the interval, e.g. progress 7 with interval 5 becomes 5.
		int intervalProgress = Math.round((float) progress / interval) * interval;

		// A change listener that returns false vetoes the move, and the bar goes back.
		if (!callChangeListener(intervalProgress)) {
			seekBar.setProgress((int) oldValue);
			return;
		} else {
			seekBar.setProgress(intervalProgress);
			oldValue = intervalProgress;

			if (decimalPlace > 0) {
				float value = Math.round((((float) intervalProgress + (float) minimum) / 5)) / 2f;
				monitorBox.setText(String.format("%.1f", value) + " " + unit);
			} else {
				monitorBox.setText(intervalProgress + minimum + " " + unit);
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving happens only when the drag ends, not on each progress step.
		updatePreference(seekBar.getProgress());
		this.notifyChanged();

	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {

		int dValue = ta.getInt(index, 50);
		firstRun = true;

		if (decimalPlace > 0) {
			dValue = dValue * decimalPlace * 10;
		}

		// Returned as a bar offset: clamped into range, snapped, then minus minimum, e.g. 80 with
		// minimum 20 gives 60.
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (decimalPlace > 0) {
			// Without restore, the offset default becomes user units, e.g. offset 605 and minimum
			// 100 with decimalPlace 1 give 70.5; either way oldValue ends as a bar offset.
			float temp = restoreValue ? getPersistedFloat(minimum) : ((Integer) defaultValue + minimum) / (decimalPlace * 10f);

			if (!restoreValue)
				persistFloat(temp);

			temp = temp * (decimalPlace * 10);
			oldValue = temp - minimum;
		} else {
			// Plain integer case: the saved value is offset plus minimum, and oldValue turns it
			// back into an offset.
			int temp = restoreValue ? getPersistedInt(minimum) : (Integer) defaultValue + minimum;

			if (!restoreValue)
				persistInt(temp);

			oldValue = temp - minimum;
		}
	}

	private int validateValue(int value) {
		try {
			if (value > maximum)
				value = maximum;
			else if (value < minimum)
				value = minimum;
			else if (value % interval != 0)
				value = Math.round((float) value / interval) * interval;
			// Subtracted after clamping, so an in-range result lies in 0..maximum - minimum.
			value = value - minimum;

		}

		catch (Exception ex) {
			// A failure, such as an interval of 0 in the modulo, returns minimum.
			value = minimum;
		}

		return value;
	}

	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();

		if (decimalPlace > 0) {
			// Same half-unit rounding as the label, saved as a float; integer preferences store
			// minimum plus progress.
			float value = Math.round((((float) newValue + (float) minimum) / 5f)) / 2f;
			editor.putFloat(getKey(), value);
		} else {
			editor.putInt(getKey(), minimum + newValue);
		}

		editor.commit();
	}
}
