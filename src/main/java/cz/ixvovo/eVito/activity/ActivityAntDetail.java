/*
 * Shows one stored gluco, pedo, tono or weight record as a list, lets the user mark it invalid
 * and, for gluco, lets them pick a different measurement circumstance. onCreate reads the record
 * type and row id from the intent, loads the record into mData and hands it to the inner adapter.
 * The adapter lays out a title row, one row per label from a type-specific string array and a
 * final validity checkbox row. Row clicks and the circumstance picker change validni and the
 * chosen circumstance, and the view switcher moves to its save child once the state differs from
 * what was loaded. Saving sends the change through ChangeAntDeviceTask, updates the local provider
 * and can finish with result code 5.
 */
package cz.ixvovo.eVito.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.AntDevice;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.GlukoMeta.GlukoData;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta.OkolnostMereni;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.PedoMeta.PedoData;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.TonoMeta.TonoData;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.provider.WeightMeta.WeightData;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceData;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceTask;
import cz.ixvovo.eVito.view.FragDialog;
import cz.ixvovo.eVito.view.FragDialog.WhichDialog;

import java.text.SimpleDateFormat;

public class ActivityAntDetail extends ActivityRoot
		implements
			AdapterView.OnItemClickListener,
			FragDialog.OnEndDialogInterface,
			View.OnClickListener {
	
	/**
	 * Intent extra keys: ID_VALUE carries the provider row id (a missing extra gives -1) and
	 * TYPE_VALUE carries a serializable HistoryFilterType.
	 */
	public static final String ID_VALUE = "id";
	public static final String TYPE_VALUE = "type";
	private ListView mList;
	private AntDevice mData;
	private AntOverViewAdapter mAdapter;
	/**
	 * Whether the record is kept as valid. It starts true, is flipped by the validity row, and
	 * decides in onEndDialog between storing the circumstance and marking the record.
	 */
	private boolean validni;
	/**
	 * Child 0 is shown while nothing differs from the loaded state, and child 1 once the record is
	 * made invalid or its circumstance changes.
	 */
	private ViewSwitcher flipper;
	/**
	 * Circumstance name as loaded, or "-" when its serverId is -1. It is compared against the
	 * current choice to decide which switcher child to show.
	 */
	private String originalGlucose;
	/**
	 * Shared formatter whose pattern is reapplied before each date row is formatted.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result code; the save and delete paths replace it with 5 before finishing.
		setResult(6);
		setContentView(R.layout.ant_overview);
		mList = (ListView) findViewById(R.id.antOverviewList);
		flipper = (ViewSwitcher) findViewById(R.id.confirmFlipper);
		// Only these four types load a record; any other type leaves mData unset.
		switch ((HistoryFilterType) getIntent().getSerializableExtra(TYPE_VALUE)) {
			case gluco :
				mData = GlukoMeta.getGlukoData(getContentResolver(),
						getIntent().getIntExtra(ID_VALUE, -1));
				originalGlucose = ((GlukoData) mData).okolnost.serverId == -1
						? "-"
						: ((GlukoData) mData).okolnost.nazev;
				break;
			case pedo :
				mData = PedoMeta.getPedoData(getContentResolver(),
						getIntent().getIntExtra(ID_VALUE, -1));
				break;
			case tono :
				mData = TonoMeta.getTonoData(getContentResolver(),
						getIntent().getIntExtra(ID_VALUE, -1));
				break;
			case weight :
				mData = WeightMeta.getWeightData(getContentResolver(),
						getIntent().getIntExtra(ID_VALUE, -1));
				break;
			default :
				break;
		}
		// validni is not read from the record, so every detail screen opens as valid.
		validni = true;
		mAdapter = new AntOverViewAdapter(this, mData);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		findViewById(R.id.confirmOk).setOnClickListener(this);
		findViewById(R.id.confirmSave).setOnClickListener(this);
	}
	
	
	/**
	 * Per-row view references cached in the row's tag so recycled rows skip findViewById; each
	 * layout fills only the fields it uses.
	 */
	private class ViewHolder {
		TextView label;
		TextView value;
		ImageView iv;
		CheckBox box;
	}
	
	/**
	 * Adapter over one record. Row 0 is the title, rows 1 to mContent.length - 1 show label
	 * mContent[row - 1] with its value, and row mContent.length is the validity checkbox.
	 */
	private class AntOverViewAdapter extends BaseAdapter {
		
		private String[] mContent;
		private LayoutInflater mInflater;
		private ViewHolder mHolder;
		
		public AntOverViewAdapter(Context context, AntDevice data) {
			
			switch (data.type) {
				case gluco :
					mContent = getResources().getStringArray(R.array.glucoValues);
					break;
				case pedo :
					mContent = getResources().getStringArray(R.array.pedoValues);
					break;
				case tono :
					mContent = getResources().getStringArray(R.array.tonoValues);
					break;
				case weight :
					mContent = getResources().getStringArray(R.array.weightValues);
					break;
				default :
					break;
			}
			// Assigns the activity's mData field, since the adapter declares no field of that
			// name.
			mData = data;
			mInflater = LayoutInflater.from(context);
		}
		
		
		@Override
		public int getCount() {
			// The title takes row 0 and the labels shift down by one, so the extra row is the
			// validity checkbox at index mContent.length.
			return mContent.length + 1;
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
			
			// Gluco needs a fourth view type for its editable circumstance row; the other types
			// use only title, value and checkbox rows.
			return mData.type == HistoryFilterType.gluco ? 4 : 3;
		}
		
		
		@Override
		public boolean isEnabled(int pos) {
			// Only the gluco circumstance row and the validity row of non-pedo records are
			// clickable, so a pedo record has no enabled rows. For example, with four gluco
			// labels, rows 3 and 4 are enabled.
			return mData.type == HistoryFilterType.gluco && pos == mContent.length - 1
					|| pos == mContent.length && mData.type != HistoryFilterType.pedo;
		}
		
		
		@Override
		public int getItemViewType(int pos) {
			// Type ids must match the layout getView inflates for the same row, or recycled views
			// would carry the wrong ViewHolder: 0 is the title, 3 the gluco circumstance, 2
			// validity and 1 every other row.
			return pos == 0 ? 0
					: mData.type == HistoryFilterType.gluco && pos == mContent.length - 1
							? 3
							: pos == mContent.length ? 2 : 1;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Label rows go to inflateRest with the row shifted down by one, so index 0 there is
			// the date and higher indexes are the type's values. For example, gluco row 2 becomes
			// index 1, the glucose value.
			return position == 0 ? inflateTitle(position, convertView, parent)
					: mData.type == HistoryFilterType.gluco && position == 3
							? inflateName(position, convertView, parent)
							: position == mContent.length
									? inflateValidity(position, convertView, parent)
									: inflateRest(position - 1, convertView, parent);
		}
		
		
		private View inflateValidity(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_ant_detail_checkbox, parent, false);
				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemOverviewLabel);
				mHolder.box = (CheckBox) convertView.findViewById(R.id.itemAntDeviceCheckBox);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Uses the last label, since position equals mContent.length here.
			mHolder.label.setText(getItem(position - 1));
			// Reflects validni on every rebind, which is why animateSave calls
			// notifyDataSetChanged.
			mHolder.box.setChecked(validni);
			return convertView;
		}
		
		
		private View inflateName(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_overview_edit, parent, false);
				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemOverviewLabel);
				mHolder.value = (TextView) convertView.findViewById(R.id.itemOverviewValue);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Row 3 displays label mContent[2], matching the one-down shift applied to the other
			// label rows.
			mHolder.label.setText(getItem(2));
			// Selection is required for the marquee ellipsis to scroll a long label.
			mHolder.label.setSelected(true);
			mHolder.label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mHolder.label.setSingleLine(true);
			GlukoData data = (GlukoData) mData;
			// A circumstance without a server id shows "-", the same rule used for
			// originalGlucose.
			mHolder.value.setText(data.okolnost.serverId == -1 ? "-" : data.okolnost.nazev);
			return convertView;
		}
		
		
		private View inflateRest(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_overview, parent, false);
				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemOverviewLabel);
				mHolder.value = (TextView) convertView.findViewById(R.id.itemOverviewValue);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.label.setText(getItem(position));
			if (position == 0) {
				if (mData.type != HistoryFilterType.pedo) {
					// Pedo dates omit the time of day.
					sdf.applyPattern("dd.MM.yyyy HH:mm");
				} else {
					sdf.applyPattern("dd.MM.yyyy");
				}
				mHolder.value.setText(sdf.format(mData.datum.getTime()));
			} else {
				switch (mData.type) {
					case gluco :
						setTextGluco(mHolder.value, position);
						break;
					case pedo :
						setTextPedo(mHolder.value, position);
						break;
					case tono :
						setTextTono(mHolder.value, position);
						break;
					case weight :
						setTextWeight(mHolder.value, position);
						break;
					default :
						break;
				}
			}
			return convertView;
		}
		
		
		/**
		 * Indexes 2 to 4 pass wd.vaha together with another field to Convert.WeightToUserUnit and
		 * use Convert.WeightUnit(). Index 1 uses the fixed weight unit string, and index 5 shows
		 * no unit.
		 */
		private void setTextWeight(TextView value, int position) {
			WeightData wd = (WeightData) mData;
			switch (position) {
				case 1 :
					value.setText(TextFormatter.formatValue(wd.vaha) + " "
							+ getString(R.string.unitWeight));
					break;
				case 2 :
					value.setText(TextFormatter.formatValue(Convert.WeightToUserUnit(wd.vaha,
							wd.tukovaHmota)) + " " + Convert.WeightUnit());
					break;
				case 3 :
					value.setText(TextFormatter.formatValue(Convert.WeightToUserUnit(wd.vaha,
							wd.svalovaHmota)) + " " + Convert.WeightUnit());
					break;
				case 4 :
					value.setText(TextFormatter.formatValue(Convert.WeightToUserUnit(wd.vaha,
							wd.obsahVody)) + " " + Convert.WeightUnit());
					break;
				case 5 :
					value.setText(TextFormatter.formatValue(wd.bmi));
					break;
				default :
					break;
			}
		}
		
		
		private void setTextTono(TextView value, int position) {
			TonoData td = (TonoData) mData;
			switch (position) {
				case 1 :
					value.setText(TextFormatter.formatValue(td.systola) + " "
							+ getString(R.string.unitTlak));
					break;
				case 2 :
					value.setText(TextFormatter.formatValue(td.diastola) + " "
							+ getString(R.string.unitTlak));
					break;
				case 3 :
					value.setText(TextFormatter.formatValue(td.puls) + " "
							+ getString(R.string.unitPuls));
					break;
				default :
					break;
			}
		}
		
		
		/**
		 * Calories go through Convert's user unit, while the other two values use fixed unit
		 * strings.
		 */
		private void setTextPedo(TextView value, int position) {
			PedoData pd = (PedoData) mData;
			switch (position) {
				case 1 :
					value.setText(TextFormatter.formatValue(pd.pocetKroku) + " "
							+ getString(R.string.unitKroku));
					break;
				case 2 :
					value.setText(TextFormatter.formatValue(Convert.CaloriesToUserUnit(pd.pocetKalorii))
							+ " " + getString(Convert.caloriesUserUnit()));
					break;
				case 3 :
					value.setText(TextFormatter.formatValue(pd.vzdalenost) + " "
							+ getString(R.string.unitKilometer));
					break;
				default :
					break;
			}
		}
		
		
		/**
		 * Only index 1 has a value here; the circumstance is drawn by inflateName and the date by
		 * the index 0 branch of inflateRest.
		 */
		private void setTextGluco(TextView value, int position) {
			GlukoData gd = (GlukoData) mData;
			switch (position) {
				case 1 :
					value.setText(TextFormatter.formatValue(Convert.GlucoseToUserUnit(gd.glykemie))
							+ " " + Convert.GlucoseUserUnit());
					break;
				default :
					break;
			}
		}
		
		
		private View inflateTitle(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_overview_title, parent, false);
				mHolder = new ViewHolder();
				mHolder.label = (TextView) convertView.findViewById(R.id.itemOverviewTitle);
				mHolder.iv = (ImageView) convertView.findViewById(R.id.itemOverviewTitleImage);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Index 0 of the returned array supplies the title string and index 2 the icon.
			int[] res = FragHistory.getAntRes(mData.type);
			mHolder.label.setText(getString(res[0]).toUpperCase());
			mHolder.iv.setImageResource(res[2]);
			return convertView;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For non-gluco records a click can only come from the validity row, since it is the only
		// enabled row.
		if (mData.type != HistoryFilterType.gluco) {
			animateSave(!validni);
		} else {
			// For gluco, the last row toggles validity and the other enabled row, the
			// circumstance, opens the picker.
			if (position == mAdapter.getCount() - 1) {
				animateSave(!validni);
			} else {
				showDialog();
			}
		}
	}
	
	
	/**
	 * Sets validity, rebinds the checkbox and picks the switcher child. For gluco, child 0 is
	 * shown only when the record is valid and its circumstance name still equals originalGlucose.
	 */
	private void animateSave(boolean state) {
		validni = state;
		mAdapter.notifyDataSetChanged();
		if (mData.type != HistoryFilterType.gluco) {
			if (!validni) {
				flipper.setDisplayedChild(1);
			} else {
				flipper.setDisplayedChild(0);
			}
		} else {
			if (originalGlucose.equals(((GlukoData) mData).okolnost.nazev) && validni) {
				flipper.setDisplayedChild(0);
			} else {
				// Skips reselecting the child that is already shown.
				if (flipper.getDisplayedChild() != 1) {
					flipper.setDisplayedChild(1);
				}
			}
		}
	}
	
	
	@Override
	public void onEndDialog(WhichDialog type) {
		ChangeAntDeviceData data = new ChangeAntDeviceData(mData.id, mData.serverId, mData.type,
				validni, mData.type == HistoryFilterType.gluco
						? ((GlukoData) mData).okolnost.serverId
						: -1);
		new ChangeAntDeviceTask().execute(data);
		// A valid record only has its circumstance stored locally. An invalid one is marked
		// through updateState with true, and the activity then finishes with code 5.
		if (validni) {
			GlukoMeta.updateOkolnost(getContentResolver(),
					((GlukoData) mData).okolnost.serverId, mData.id);
		} else {
			switch (mData.type) {
				case gluco :
					GlukoMeta.updateState(getContentResolver(), true, mData.id);
					break;
				case pedo :
					PedoMeta.updateState(getContentResolver(), true, mData.id);
					break;
				case tono :
					TonoMeta.updateState(getContentResolver(), true, mData.id);
					break;
				case weight :
					WeightMeta.updateState(getContentResolver(), true, mData.id);
					break;
				default :
					break;
			}
			setResult(5);
			finish();
		}
	}
	
	
	private void showDialog() {
		// names follows the order of okolnosti, so the clicked index maps straight back to the
		// chosen record.
		final OkolnostMereni[] okolnosti = OkolnostMereniMeta.getAll(getContentResolver());
		String[] names = new String[okolnosti.length];
		int counter = 0;
		for (OkolnostMereni okolnost : okolnosti) {
			names[counter] = okolnost.nazev;
			counter++;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(names, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((GlukoData) mData).okolnost = okolnosti[which];
				// Same switcher rule as animateSave, applied right after the new circumstance is
				// stored.
				if (originalGlucose.equals(okolnosti[which].nazev) && validni) {
					flipper.setDisplayedChild(0);
				} else {
					if (flipper.getDisplayedChild() != 1) {
						flipper.setDisplayedChild(1);
					}
				}
				dialog.dismiss();
			}
		});
		b.setTitle("Zvolte okolnost měření");
		AlertDialog dialog = b.create();
		// Refreshes the list after any dismissal, including cancel, so the circumstance row shows
		// the current choice.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAdapter.notifyDataSetChanged();
				
			}
		});
		dialog.show();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Leaves without saving, keeping result code 6.
			case R.id.confirmOk :
				finish();
				break;
			case R.id.confirmSave :
				// A record that is still valid saves at once; an invalid one first needs the
				// delete confirmation, whose callback is onEndDialog.
				if (validni) {
					onEndDialog(null);
					setResult(5);
					finish();
				} else {
					FragDialog dialog = FragDialog.newInstance(
							getString(R.string.confirmDeleteMeasure), WhichDialog.invalid);
					dialog.show(getSupportFragmentManager(), "dialog");
				}
				break;
		}
	}
}
