/*
 * A read-only preference that shows its stored setting next to the title. It never writes a
 * string; instead getPersistedString reads the key's float or int from shared preferences and
 * appends a unit, and that text is shown after the title. The log entry shows only its title and
 * sends the log when tapped.
 */
package cz.ixvovo.eVito.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.Logger;

public class TextPreference extends Preference {
	private String mText;

	public TextPreference(Context context) {
		super(context);
	}

	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextPreference(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	protected boolean persistString(String value) {
		// Returning false means nothing is written, so the numeric values under the same keys stay
		// intact.
		return false;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// disable hijacking
		if (shouldPersist()) {
			// Weight and height are read as floats, and max heart rate and any other key as ints,
			// e.g. 70.5 under the weight key gives "70.5 kg".
			if (getKey().equals(getContext().getString(R.string.settingWeight)))
				defaultReturnValue = getPreferenceManager().getSharedPreferences().getFloat(getKey(), 0f)
						+ " kg";
			else if (getKey().equals(getContext().getString(R.string.settingHeight)))
				defaultReturnValue = getPreferenceManager().getSharedPreferences().getFloat(getKey(), 0f)
						+ " cm";
			else if (getKey().equals(getContext().getString(R.string.userMaxTF)))
				defaultReturnValue = getPreferenceManager().getSharedPreferences().getInt(getKey(), 0)
						+ " tep/m";
			else
				defaultReturnValue = getPreferenceManager().getSharedPreferences().getInt(getKey(), 0)
						+ " let";
		}

		// When persistence is off, the passed default comes back unchanged.
		return defaultReturnValue;

	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView textView = (TextView) view.findViewById(android.R.id.title);
		textView.setVisibility(View.VISIBLE);

		if (!getKey().equals(getContext().getString(R.string.settingLog)))
			textView.setText(getTitle() + " - " + getText());
		else {
			textView.setText(getTitle());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.sendLog();
				}
			});
		}
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		// Dependents are notified only when the blocking state flips across this change.
		final boolean wasBlocking = shouldDisableDependents();
		mText = text;
		persistString(text);

		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// On restore the text is rebuilt from the stored number; otherwise the default string is
		// used.
		setText(restorePersistedValue ? getPersistedString(mText) : (String) defaultValue);
	}
}
