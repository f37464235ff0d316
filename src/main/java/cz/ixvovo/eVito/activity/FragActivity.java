/*
 * Shows a tracking screen that flips between a wait page, where an activity type is picked and a
 * track started, and a live page with the running track's values. The page can only be built once
 * both onCreateView and onServiceConnected have run, so whichever of them comes second builds it,
 * using the isCreated and isConnected flags. After that, the service drives the page through track
 * event callbacks. Start builds the live page, pause and resume set the pause button, ticks
 * refresh values on the UI thread, and stop returns to the wait page and opens the track detail. A
 * row of toggle items picks which value set (speed, map, energy or a user-customized set) fills
 * the main and sub value views.
 */
package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.CustomValueMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.services.ServiceTrack.TrackState;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.supportStructures.Track.ActivityType;
import cz.ixvovo.eVito.view.FragCustomDialog;
import cz.ixvovo.eVito.view.FragCustomDialog.ValueType;
import cz.ixvovo.eVito.view.FragCustomDialog.ViewableFields;
import cz.ixvovo.eVito.view.ToggleStartActivityItem;
import cz.ixvovo.eVito.view.ToggleStartActivityItem.StartActivityItemType;
import cz.ixvovo.eVito.view.WaitAdapter;

import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

public class FragActivity extends FragRoot implements View.OnClickListener,
		View.OnLongClickListener, ServiceTrack.TrackEventListener,
		ToggleStartActivityItem.OnItemCheckedChangeListener {

	/**
	 * Child 0 is the wait page and child 1 is the live page.
	 */
	private ViewSwitcher mSwitcher;
	private LayoutInflater mInflater;
	private ServiceTrack mService;

	private StartActivityItemType mType;
	private Track mTrack;
	private WaitAdapter mWaitAdapter;

	/**
	 * One toggle item per value set, refilled each time prepareStartView rebuilds the row.
	 */
	private Map<StartActivityItemType, ToggleStartActivityItem> mView = new WeakHashMap<StartActivityItemType, ToggleStartActivityItem>();
	/**
	 * Checked state per toggle item, keyed by enum ordinal. Every ordinal from zero upward is put
	 * in order, so an entry's index equals its key, and onItemCheckedChange relies on this when it
	 * turns the index from indexOfValue back into a type.
	 */
	private SparseBooleanArray mIndexes = new SparseBooleanArray();
	private LinearLayout valueContainer;
	private LinearLayout subValueContainer;
	private boolean isCreated;
	private boolean isConnected;
	/**
	 * Field chosen for each value slot of the current activity type, loaded by
	 * prepareCustomizeView and read by refreshView only for the customize set.
	 */
	private Map<ValueType, ViewableFields> map;
	/**
	 * True while a track runs with this page resumed; cleared on pause, automatic pause, stop and
	 * onPause.
	 */
	private boolean shoudSpeak;

	public static FragActivity newInstace() {
		FragActivity fa = new FragActivity();
		Bundle b = new Bundle();
		b.putString("dummy", "dummy");
		fa.setArguments(b);
		return fa;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSwitcher = (ViewSwitcher) inflater.inflate(R.layout.frag_activity,
				container, false);
		valueContainer = (LinearLayout) mSwitcher.findViewById(R.id.mainValue);
		subValueContainer = (LinearLayout) mSwitcher
				.findViewById(R.id.subValueContainer);
		mInflater = LayoutInflater.from(getActivity());
		isCreated = true;
		// Without the service there is nothing to show yet; if it connects later,
		// onServiceConnected builds the page instead.
		if (isConnected) {
			if (mService.isTrackRunning()) {
				prepareStartView(mService.getTrackState());
				shoudSpeak = true;
			} else {
				prepareWaitView();
			}
		}
		return mSwitcher;
	}

	@Override
	void onServiceConnected(ServiceTrack service) {
		this.mService = service;
		if (isCreated) {
			if (mService.isTrackRunning()) {
				prepareStartView(mService.getTrackState());
				shoudSpeak = true;
			} else {
				prepareWaitView();
			}
		}
		// onResume registers again and onPause unregisters, so events arrive only while the
		// fragment is resumed.
		mService.registerTrackEventListener(this);
		isConnected = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The isConnected check keeps registration from happening before the first connection has
		// built the page.
		if (mService != null && isConnected) {
			mService.registerTrackEventListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		shoudSpeak = false;
		if (mService != null) {
			mService.unregisterTrackEventListener(this);
		}
	}

	private void prepareWaitView() {
		// Skipped when the view was never created or the host activity is gone, since the content
		// resolver and inflation need both.
		if (mSwitcher != null && getActivity() != null) {
			mSwitcher.setDisplayedChild(0);
			GridView gv = (GridView) mSwitcher.findViewById(R.id.activityGrid);
			Track lastTrack = TrackMeta.getLastTrackActivity(getActivity()
					.getContentResolver());
			// The grid preselects the type of the last stored track, or Running when no track is
			// stored.
			mWaitAdapter = new WaitAdapter(getActivity(),
					lastTrack == null ? ActivityType.Running : lastTrack
							.getActivity_type());
			gv.setAdapter(mWaitAdapter);
			mSwitcher.findViewById(R.id.startBtnText).setOnClickListener(this);
		}
	}

	/**
	 * Rebuilds the whole live page: the toggle row, the header for the track's activity type, the
	 * value views for mType, then the values themselves. Any track state other than Active or
	 * Stoped is treated as paused.
	 */
	private void prepareStartView(TrackState state) {
		if (mSwitcher != null) {
			mSwitcher.setDisplayedChild(1);
			mView.clear();
			mIndexes.clear();
			mTrack = mService.getActualTrack();
			LinearLayout ll = (LinearLayout) mSwitcher
					.findViewById(R.id.starActivityItemContainer);
			// The row is rebuilt on every track start, so old items must go first or they would
			// pile up.
			ll.removeAllViews();
			if (mType == null)
				mType = StartActivityItemType.speed;
			for (StartActivityItemType type : StartActivityItemType.values()) {
				ToggleStartActivityItem reusable = (ToggleStartActivityItem) mInflater
						.inflate(R.layout.start_activity_item, ll, false);
				reusable.setItemType(type);
				reusable.setOnItemCheckedChangeListener(this);
				reusable.setChecked(type == mType);
				mView.put(type, reusable);
				// Stores the value the item reports after setChecked, so mIndexes holds exactly
				// one true entry, the one for mType.
				mIndexes.put(type.ordinal(), reusable.getChecked());
				ll.addView(reusable);
			}
			mSwitcher.findViewById(R.id.stopBtnText).setOnClickListener(this);
			mSwitcher.findViewById(R.id.pauseBtnText).setOnClickListener(this);
			// The array holds the small image at index 0, the label string at index 1 and the
			// background image at index 2, as built by getActivityRes.
			int[] res = getActivityRes(mTrack.getActivity_type());
			ImageView iv = (ImageView) mSwitcher
					.findViewById(R.id.startActivityNameImage);
			iv.setImageResource(res[0]);
			TextView tv = (TextView) mSwitcher
					.findViewById(R.id.startActivityNameText);
			tv.setText(res[1]);
			ImageView iv1 = (ImageView) mSwitcher
					.findViewById(R.id.startBcgImage);
			iv1.setImageResource(res[2]);
			if (mType == StartActivityItemType.customize) {
				prepareCustomizeView();
			} else {
				prepareOtherView();
			}
			// In a paused state the values are drawn at the service's current date and the pause
			// button is shown as checked; otherwise the time is formatted from a null date until
			// the next tick.
			if (state != TrackState.Active && state != TrackState.Stoped) {
				pauseRefreshView();
			} else
				refreshView(null, mType);
		}
	}

	private void pauseRefreshView() {
		mTrack = mService.getActualTrack();
		refreshView(mService.getActualDate(), mType);
		((ToggleButton) mSwitcher.findViewById(R.id.pauseBtnText))
				.setChecked(true);
	}

	/**
	 * Writes the time and the main and sub value texts for one value set, using mTrack as last
	 * read from the service.
	 */
	private void refreshView(Date date, StartActivityItemType type) {
		TextFormatter.formatTimeText(
				(TextView) mSwitcher.findViewById(R.id.startActivityTime), date);
		switch (type) {
		case speed:
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainValue),
					true, mTrack, ViewableFields.actualSpeed);
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainText),
					false, null, ViewableFields.actualSpeed);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startFirstText),
					mTrack, ViewableFields.averageSpeed);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startSecondText),
					mTrack, ViewableFields.maxSpeed);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startThirdText),
					mTrack, ViewableFields.tempo);
			break;

		// Map and energy have only two sub values, so the third view is hidden. A set change
		// inflates fresh sub views before this runs, so speed shows the third view again.
		case map:
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainValue),
					true, mTrack, ViewableFields.distance);
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainText),
					false, null, ViewableFields.distance);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startFirstText),
					mTrack, ViewableFields.elevation);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startSecondText),
					mTrack, ViewableFields.altitude);
			mSwitcher.findViewById(R.id.startThirdText)
					.setVisibility(View.GONE);
			break;
		case energy:
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainValue),
					true, mTrack, ViewableFields.burnedCalories);
			TextFormatter.formatMainText(
					(TextView) mSwitcher.findViewById(R.id.startMainText),
					false, null, ViewableFields.burnedCalories);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startFirstText),
					mTrack, ViewableFields.laps);
			TextFormatter.formatSubValueText(
					(TextView) mSwitcher.findViewById(R.id.startSecondText),
					mTrack, ViewableFields.bpm);
			mSwitcher.findViewById(R.id.startThirdText)
					.setVisibility(View.GONE);
			break;
		// Slots left undefined are not formatted and keep the placeholder layout's own text. The
		// map field must already be loaded by prepareCustomizeView.
		case customize:
			if (map.get(ValueType.mainValue) != ViewableFields.undefined) {
				TextFormatter.formatMainText(
						(TextView) mSwitcher.findViewById(R.id.startMainValue),
						true, mTrack, map.get(ValueType.mainValue));
				TextFormatter.formatMainText(
						(TextView) mSwitcher.findViewById(R.id.startMainText),
						false, null, map.get(ValueType.mainValue));
			}
			if (map.get(ValueType.firstValue) != ViewableFields.undefined) {
				TextFormatter.formatSubValueText(
						(TextView) mSwitcher.findViewById(R.id.startFirstText),
						mTrack, map.get(ValueType.firstValue));
			}
			if (map.get(ValueType.secondValue) != ViewableFields.undefined) {
				TextFormatter.formatSubValueText(
						(TextView) mSwitcher.findViewById(R.id.startSecondText),
						mTrack, map.get(ValueType.secondValue));
			}
			if (map.get(ValueType.thirdValue) != ViewableFields.undefined) {
				TextFormatter.formatSubValueText(
						(TextView) mSwitcher.findViewById(R.id.startThirdText),
						mTrack, map.get(ValueType.thirdValue));
			}
			break;
		}
	}

	/**
	 * Main and sub value views only get this listener in the customize set, so those cases fire
	 * only there. Each opens a dialog to choose the field for that slot of the track's activity
	 * type.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.itemMainValueContainer:
			DialogFragment main = FragCustomDialog.newInstance(
					mTrack.getActivity_type(), ValueType.mainValue);
			main.show(getFragmentManager(), "dialog");
			break;
		case R.id.startFirstText:
			DialogFragment first = FragCustomDialog.newInstance(
					mTrack.getActivity_type(), ValueType.firstValue);
			first.show(getFragmentManager(), "dialog");
			break;
		case R.id.startSecondText:
			DialogFragment second = FragCustomDialog.newInstance(
					mTrack.getActivity_type(), ValueType.secondValue);
			second.show(getFragmentManager(), "dialog");
			break;
		case R.id.startThirdText:
			DialogFragment third = FragCustomDialog.newInstance(
					mTrack.getActivity_type(), ValueType.thirdValue);
			third.show(getFragmentManager(), "dialog");
			break;
		case R.id.stopBtnText:
			// The service is stopped as a started service and also told to end the track.
			getActivity().stopService(
					new Intent(getActivity(), ServiceTrack.class));
			mService.stopTrack();
			break;
		case R.id.pauseBtnText:
			// A ToggleButton has already flipped its state when onClick runs, so checked means the
			// user asked to pause.
			ToggleButton tb = ((ToggleButton) v);
			if (tb.isChecked())
				mService.manualPauseTrack();
			else
				mService.resumeTrack();
			break;
		case R.id.startBtnText:
			// The service is first made a started service, then the track begins with the type
			// selected in the grid.
			getActivity().startService(
					new Intent(getActivity(), ServiceTrack.class));
			mService.startTrack(mWaitAdapter.getSelectedActivity());
			break;
		}
	}

	@Override
	public void onAutomaticPause() {
		shoudSpeak = false;
		((ToggleButton) mSwitcher.findViewById(R.id.pauseBtnText))
				.setChecked(true);
	}

	@Override
	public void onStartTrack() {
		// Rebuilds the live page for the new track, then clears a pause button that may still be
		// checked from an earlier track.
		prepareStartView(mService.getTrackState());
		((ToggleButton) mSwitcher.findViewById(R.id.pauseBtnText))
				.setChecked(false);
		shoudSpeak = true;
	}

	@Override
	public void onPauseTrack() {
		((ToggleButton) mSwitcher.findViewById(R.id.pauseBtnText))
				.setChecked(true);
		shoudSpeak = false;
	}

	@Override
	public void onResumeTrack() {
		((ToggleButton) mSwitcher.findViewById(R.id.pauseBtnText))
				.setChecked(false);
		shoudSpeak = true;
	}

	@Override
	public void onStopTrack() {
		// mTrack still holds the track just stopped, taken from the last refresh, so its ID opens
		// the detail screen, unless the host ActivityMain has its logout flag set.
		mSwitcher.setDisplayedChild(0);
		prepareWaitView();
		if (!((ActivityMain) getActivity()).logout) {
			Intent i = new Intent(getActivity(), ActivityDetail.class);
			i.putExtra("selectedTrack", mTrack.getID());
			startActivity(i);
		}
		shoudSpeak = false;
	}

	@Override
	public void onChangedActivityType(ActivityType type) {

	}

	@Override
	public void onItemCheckedChange(Enum<?> type, boolean isChecked) {
		if (isChecked) {
			mType = (StartActivityItemType) type;
			int indexLast = mIndexes.indexOfValue(true);
			mView.get(StartActivityItemType.values()[indexLast])
					.setChecked(false);
			mIndexes.put(indexLast, false);
			if (mType == StartActivityItemType.customize) {
				prepareCustomizeView();
			} else {
				prepareOtherView();
			}
		}
		mIndexes.put(type.ordinal(), isChecked);
		// Redraws with the service's current date so the new set shows values at once.
		refreshView(mService.getActualDate(), mType);
	}

	/**
	 * Loads the slot choices for the track's activity type. Each slot whose choice is undefined or
	 * missing gets a placeholder layout, and every other slot gets the normal value layout. Every
	 * slot view gets a click listener to choose a field and a long-click listener to clear it. Sub
	 * views get fixed IDs so that refreshView, onClick and onLongClick can find them.
	 */
	private void prepareCustomizeView() {
		map = CustomValueMeta.getValues(eVitoApp.getResolver(),
				mTrack.getActivity_type());
		// Both containers are always filled together, so the main container's child count tells
		// whether both need clearing.
		if (valueContainer.getChildCount() >= 1) {
			valueContainer.removeAllViews();
			subValueContainer.removeAllViews();
		}

		if (map.get(ValueType.mainValue) == ViewableFields.undefined
				|| map.get(ValueType.mainValue) == null)
			mInflater
					.inflate(R.layout.item_custom_main_value, valueContainer,
							true);
		else {
			mInflater.inflate(R.layout.item_main_value, valueContainer, true);
		}
		// Child 0 is the root of the layout just inflated into the container after it was emptied.
		valueContainer.getChildAt(0).setOnClickListener(this);
		valueContainer.getChildAt(0).setOnLongClickListener(this);
		TextView tv;

		if (map.get(ValueType.firstValue) == ViewableFields.undefined
				|| map.get(ValueType.firstValue) == null)
			tv = (TextView) mInflater.inflate(R.layout.item_custom_sub_value,
					subValueContainer, false);
		else {
			tv = (TextView) mInflater.inflate(R.layout.item_sub_value,
					subValueContainer, false);
		}
		tv.setId(R.id.startFirstText);
		tv.setOnClickListener(this);
		tv.setOnLongClickListener(this);
		subValueContainer.addView(tv);

		TextView tv1;
		if (map.get(ValueType.secondValue) == ViewableFields.undefined
				|| map.get(ValueType.secondValue) == null)
			tv1 = (TextView) mInflater.inflate(R.layout.item_custom_sub_value,
					subValueContainer, false);
		else {
			tv1 = (TextView) mInflater.inflate(R.layout.item_sub_value,
					subValueContainer, false);
		}
		tv1.setId(R.id.startSecondText);
		tv1.setOnClickListener(this);
		tv1.setOnLongClickListener(this);
		subValueContainer.addView(tv1);

		TextView tv2;
		if (map.get(ValueType.thirdValue) == ViewableFields.undefined
				|| map.get(ValueType.thirdValue) == null)
			tv2 = (TextView) mInflater.inflate(R.layout.item_custom_sub_value,
					subValueContainer, false);
		else {
			tv2 = (TextView) mInflater.inflate(R.layout.item_sub_value,
					subValueContainer, false);
		}
		tv2.setId(R.id.startThirdText);
		tv2.setOnClickListener(this);
		tv2.setOnLongClickListener(this);
		subValueContainer.addView(tv2);
	}

	/**
	 * Fills the same three sub views with fixed IDs, but attaches no listeners, so the fixed value
	 * sets ignore taps and long presses.
	 */
	private void prepareOtherView() {
		if (valueContainer.getChildCount() >= 1) {
			valueContainer.removeAllViews();
			subValueContainer.removeAllViews();
		}
		mInflater.inflate(R.layout.item_main_value, valueContainer, true);
		TextView tv = (TextView) mInflater.inflate(R.layout.item_sub_value,
				subValueContainer, false);
		tv.setId(R.id.startFirstText);
		subValueContainer.addView(tv);

		TextView tv1 = (TextView) mInflater.inflate(R.layout.item_sub_value,
				subValueContainer, false);
		tv1.setId(R.id.startSecondText);
		subValueContainer.addView(tv1);

		TextView tv2 = (TextView) mInflater.inflate(R.layout.item_sub_value,
				subValueContainer, false);
		tv2.setId(R.id.startThirdText);

		subValueContainer.addView(tv2);
	}

	@Override
	public void onTimeTick(final Date date) {
		if (getActivity() != null) {
			mTrack = mService.getActualTrack();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshView(date, mType);
				}
			});
		}
	}

	/**
	 * Returns the small image, label string and large background resource IDs for an activity
	 * type. Any type without its own case falls back to the Running resources.
	 */
	public static int[] getActivityRes(ActivityType type) {
		int[] ret;
		switch (type) {
		case Rollerblades:
			ret = new int[] { R.drawable.brusle_small,
					R.string.labelActivityRollerBlading,
					R.drawable.brusle_big };
			break;
		case Downhill:
			ret = new int[] { R.drawable.downhill_small,
					R.string.labelActivityDownhill, R.drawable.downhill_big };
			break;
		case Hiking:
			ret = new int[] { R.drawable.hiking_small,
					R.string.labelActivityHiking, R.drawable.hiking_big };
			break;
		case Bicycle:
			ret = new int[] { R.drawable.cycling_small,
					R.string.labelActivityBicycling, R.drawable.cycling_big };
			break;
		case Sky:
			ret = new int[] { R.drawable.sky_small,
					R.string.labelActivitySkiing, R.drawable.sky_big };
			break;
		case Running:
		default:
			ret = new int[] { R.drawable.running_small,
					R.string.labelActivityRunning, R.drawable.running_big };
			break;
		}
		return ret;
	}

	/**
	 * Rebuilds the custom views so that a slot whose choice changed switches between the
	 * placeholder and value layouts, then redraws the values.
	 */
	public void onDismissDialog() {
		prepareCustomizeView();
		refreshView(mService.getActualDate(), mType);
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.itemMainValueContainer:
			CustomValueMeta.updateCustomValue(getActivity()
					.getContentResolver(), mTrack.getActivity_type(),
					ValueType.mainValue, ViewableFields.undefined);
			break;
		case R.id.startFirstText:
			CustomValueMeta.updateCustomValue(getActivity()
					.getContentResolver(), mTrack.getActivity_type(),
					ValueType.firstValue, ViewableFields.undefined);
			break;
		case R.id.startSecondText:
			CustomValueMeta.updateCustomValue(getActivity()
					.getContentResolver(), mTrack.getActivity_type(),
					ValueType.secondValue, ViewableFields.undefined);
			break;
		case R.id.startThirdText:
			CustomValueMeta.updateCustomValue(getActivity()
					.getContentResolver(), mTrack.getActivity_type(),
					ValueType.thirdValue, ViewableFields.undefined);
			break;
		}
		prepareCustomizeView();
		refreshView(mService.getActualDate(),mType);
		return true;
	}

	@Override
	void refreshState(Activity activity) {
		if (mService == null)
			onServiceConnected(((ActivityMain) activity).getTrackService());
		else if (!mService.isTrackRunning()) {
			prepareWaitView();
		}

	}

}
