/*
 * Shows a track's summary as one of two list layouts, chosen by the DetailItemType in the
 * arguments. overview2 gets OverViewAdapterSecond, with min, average and max rows for speed, pace,
 * altitude and optionally heart rate. Any other type gets OverViewAdapter, with four two-column
 * rows and a trailing comment row. Both adapters read the track held by the hosting ActivityDetail
 * and its Statistics. A list click opens the comment editor unless the track is still running, and
 * onDismissDialog swaps in the edited track and rebuilds the list with OverViewAdapter.
 */
package cz.ixvovo.eVito.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.supportStructures.Statistics;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragEditDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FragOverview extends Fragment implements AdapterView.OnItemClickListener {

	public static final String DATA = "data";

	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	/**
	 * Read from the arguments in onCreate; while true, list clicks only show a toast instead of
	 * opening the editor.
	 */
	private boolean isRunning;
	private ListView mList;
	private Track mTrack;

	private ActivityDetail.DetailItemType mType;

	public static FragOverview newInstance(boolean isRunning, ActivityDetail.DetailItemType type) {
		FragOverview fg = new FragOverview();
		Bundle b = new Bundle();

		b.putBoolean("isRunning", isRunning);
		b.putSerializable("type", type);

		fg.setArguments(b);

		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = (ActivityDetail.DetailItemType) getArguments().getSerializable("type");
		isRunning = getArguments().getBoolean("isRunning");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.overview, container, false);

		// Takes the track from the hosting ActivityDetail, so this fragment must be attached to
		// that activity before its view is created.
		mTrack = ((ActivityDetail) getActivity()).mTrack;

		mList = (ListView) v.findViewById(R.id.itemTrackList);
		if (mType != ActivityDetail.DetailItemType.overview2) {
			mList.setAdapter(new OverViewAdapter(getActivity(), mTrack.getStatistics()));
		} else {
			mList.setAdapter(new OverViewAdapterSecond(getActivity(), mTrack.getStatistics()));
			mList.setFooterDividersEnabled(true);
		}
		mList.setOnItemClickListener(this);

		// nastavit podle aktivity jenom 1 obrázek
		if (mType != ActivityDetail.DetailItemType.overview2) {
			// Only Running replaces the first image; every other activity type keeps the image
			// from the layout.
			switch (mTrack.getActivity_type()) {
			case Running:
				((ImageView) v.findViewById(R.id.itemTrackFirstImage))
						.setImageResource(R.drawable.item_track_running_bcg);
				break;

			default:
				break;
			}
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isRunning) {
			Toast.makeText(getActivity(), "Neukončenou trasu nelze editovat", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog edits the track comment, keyed by the track ID.
			DialogFragment dialog = FragEditDialog.newInstance(FragEditDialog.DialogType.comment, mTrack.getComment(), mTrack.getID());
			dialog.show(getFragmentManager(), "dialog");
		}
	}

	/**
	 * Metoda pro notifikaci o změně tréninku :)
	 * 
	 * @param track
	 */
	public void onDismissDialog(Track track) {

		// aktualizace listu
		mTrack = track;
		// Rebuilding with OverViewAdapter makes the comment row show the new track's comment, with
		// Statistics also taken from the new track.
		mList.setAdapter(new OverViewAdapter(getActivity(), mTrack.getStatistics()));
	}

	/**
	 * Rows 0 to 3 each show two label/value pairs whose labels come from the string array at
	 * indices 2*position and 2*position+1. Row 4 shows the comment with its label at index 8, so
	 * the array needs at least nine entries.
	 */
	private class OverViewAdapter extends BaseAdapter {
		private String[] mContent;
		private LayoutInflater mInflater;
		private Statistics mData;

		/**
		 * A single holder field shared by all rows; it is reassigned on every getView call and
		 * only used within that call.
		 */
		private ViewHolder mHolder;

		public OverViewAdapter(Context context, Statistics data) {
			mContent = getResources().getStringArray(R.array.trackDetailFirstValues);
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Fixed at five rows: four statistics rows and the comment row.
			return 5;
		}

		@Override
		public String getItem(int position) {
			return mContent[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public boolean isEnabled(int pos) {
			// Only the comment row can be clicked, so onItemClick fires for it alone.
			return pos == 4;
		}

		@Override
		public int getItemViewType(int pos) {
			// The comment row gets its own view type, so the list never hands a two-column view to
			// inflateComment or the reverse; this must match the position check in getView.
			return pos == 4 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return position != 4 ? inflateRest(position, convertView, parent) : inflateComment(position, convertView,
					parent);
		}

		private View inflateComment(int position, View convertView, ViewGroup parent) {
			// A recycled view already carries its holder in its tag, so the view lookups run only
			// once per inflated view.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_track_detail_last, parent, false);

				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemTrackLastTitle);
				mHolder.value = (TextView) convertView.findViewById(R.id.itemTrackLastValue);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// position is always 4 here, so this label is array entry 8.
			mHolder.label.setText(getItem(2 * position));
			mHolder.value.setText(mTrack.getComment());

			return convertView;
		}

		private View inflateRest(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_track_detail, parent, false);

				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemTrackLeftTitle);
				mHolder.value = (TextView) convertView.findViewById(R.id.itemTrackLeftValue);
				mHolder.label2 = (TextView) convertView.findViewById(R.id.itemTrackRightTitle);
				mHolder.value2 = (TextView) convertView.findViewById(R.id.itemTrackRightValue);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.label.setText(getItem(2 * position));
			mHolder.label2.setText(getItem(2 * position + 1));

			switch (position) {
			case 0:
				// Only the second entry of the returned resource array is used, as a string
				// resource ID.
				int[] res = FragActivity.getActivityRes(mTrack.getActivity_type());
				mHolder.value.setText(getString(res[1]));
				mHolder.value2.setText(mData.GetStringTravelTime());
				break;

			case 1:
				mHolder.value.setText(sdf.format(mData.startDate));
				mHolder.value2.setText(sdf.format(mData.endDate));
				break;

			case 2:
				// Values go through formatUnit so the unit prints smaller than the number.
				mHolder.value.setText(formatUnit(mData.GetDistanceString(), Convert.DistanceKMUserUnit()));
				mHolder.value2.setText(formatUnit(mData.GetStringCalories(mTrack.getActivity_type()),
						Convert.CaloriesUserUnit()));
				break;

			case 3:
				// The lap count is turned into text by string concatenation.
				mHolder.value.setText(mData.getLapCount() + "");
				mHolder.value2.setText(formatUnit(mData.GetStringElevation(), Convert.DistanceMUserUnit()));
				break;

			default:
				break;
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView label;
			public TextView value;

			public TextView label2;
			public TextView value2;
		}
	}

	/**
	 * Each row shows a heading, an icon and a unit in its first cell, then min, average and max
	 * values; the column titles appear on row 0 only.
	 */
	private class OverViewAdapterSecond extends BaseAdapter {
		private String[] mContent;
		private String[] mContentTitles;
		private LayoutInflater mInflater;
		private Statistics mData;

		private ViewHolder mHolder;

		public OverViewAdapterSecond(Context context, Statistics data) {
			mContent = getResources().getStringArray(R.array.trackDetailTwoValues);
			mContentTitles = getResources().getStringArray(R.array.trackDetailTwoTitles);
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row 3, heart rate, is left out when the track's heart-rate values are null or empty.
			return (mTrack.hrValues == null || mTrack.hrValues.size() == 0) ? 3 : 4;
		}

		public boolean isEnabled(int pos) {
			// No row is enabled, so clicks do nothing in this layout.
			return false;
		}

		@Override
		public String getItem(int position) {
			return mContent[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_track_detail_two, parent, false);

				mHolder = new ViewHolder();
				mHolder.firstTitle = (TextView) convertView.findViewById(R.id.itemTrackFirstTitle);
				mHolder.firstValue = (TextView) convertView.findViewById(R.id.itemTrackFirstUnit);
				mHolder.firstImage = (ImageView) convertView.findViewById(R.id.itemTrackFirstImage);
				mHolder.secondTitle = (TextView) convertView.findViewById(R.id.itemTrackSecondTitle);
				mHolder.secondValue = (TextView) convertView.findViewById(R.id.itemTrackSecondValue);
				mHolder.thirdTitle = (TextView) convertView.findViewById(R.id.itemTrackThirdTitle);
				mHolder.thirdValue = (TextView) convertView.findViewById(R.id.itemTrackThirdValue);
				mHolder.fourthTitle = (TextView) convertView.findViewById(R.id.itemTrackFourthTitle);
				mHolder.fourthValue = (TextView) convertView.findViewById(R.id.itemTrackFourthValue);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// Titles are cleared on the other rows because recycled views may still hold row 0's
			// titles.
			if (position == 0) {
				mHolder.secondTitle.setText(mContentTitles[0]);
				mHolder.thirdTitle.setText(mContentTitles[1]);
				mHolder.fourthTitle.setText(mContentTitles[2]);
			} else {
				mHolder.secondTitle.setText(null);
				mHolder.thirdTitle.setText(null);
				mHolder.fourthTitle.setText(null);
			}

			mHolder.firstTitle.setText(mContent[position]);

			switch (position) {
			case 0:
				mHolder.firstImage.setImageResource(R.drawable.item_track_speed);
				// Each unit is shown in parentheses, as "(bpm)" is for heart rate.
				mHolder.firstValue.setText("(" + Convert.SpeedUserUnit() + ")");
				mHolder.secondValue.setText(mData.GetStringMinSpeed());
				mHolder.thirdValue.setText(mData.GetAvgSpeedString());
				mHolder.fourthValue.setText(mData.GetStringMaxSpeed());
				break;

			case 1:
				mHolder.firstImage.setImageResource(R.drawable.item_track_pace);
				mHolder.firstValue.setText("(" + Convert.PaceUserUnit() + ")");
				mHolder.secondValue.setText(mData.getMinTempoString());
				mHolder.thirdValue.setText(mData.getAverageTempoString());
				mHolder.fourthValue.setText(mData.getMaxTempoString());
				break;

			case 2:
				mHolder.firstImage.setImageResource(R.drawable.item_track_altitude);
				mHolder.firstValue.setText("(" + Convert.DistanceMUserUnit() + ")");
				mHolder.secondValue.setText(mData.GetStringMinAltitude());
				mHolder.thirdValue.setText(mData.GetStringAverageAltitude());
				mHolder.fourthValue.setText(mData.GetStringMaxAltitude());
				break;

			case 3:
				mHolder.firstImage.setImageResource(R.drawable.item_track_heart_rate);
				mHolder.firstValue.setText("(bpm)");
				mHolder.secondValue.setText(mData.minBpm + "");
				mHolder.thirdValue.setText(mData.averageBpm + "");
				mHolder.fourthValue.setText(mData.maxBpm + "");
				break;

			default:
				break;
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView firstTitle;
			public TextView firstValue;
			public ImageView firstImage;
			public TextView secondTitle;
			public TextView secondValue;
			public TextView thirdTitle;
			public TextView thirdValue;
			public TextView fourthTitle;
			public TextView fourthValue;
		}
	}

	/**
	 * For value "5.2" and unit "km" the marked text is "5.2 ##km##"; the span scales the unit to
	 * 0.58 of the normal size.
	 */
	private static CharSequence formatUnit(String value, String unit) {
		// jednotka se obalí ##, při formátování se mezi nimi nastaví menší písmo
		CharSequence result = value + " ##" + unit + "##";
		return TextFormatter.setSpanBetweenTokens(result, "##", new RelativeSizeSpan(0.58f));
	}

}
