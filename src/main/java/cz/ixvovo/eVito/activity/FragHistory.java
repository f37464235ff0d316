/*
 * Shows a list of the user's recorded tracks or ANT device measurements, one category at a time,
 * chosen by a row of toggles that act as radio buttons. A toggle change sets actualType and calls
 * refreshAdapter, which destroys the previous loader and starts one whose id is the type's
 * ordinal; onCreateLoader maps that id back to a query and onLoadFinished hands the cursor to
 * HistoryItemAdapter. The adapter turns each row into a HistoryItem, stores it as the view's tag
 * and fills the row's labels. Taps open a detail activity and long taps remember the row in
 * item_delete for the confirmDelete methods.
 */
package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceData;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceTask;
import cz.ixvovo.eVito.serverData.ChangeTrack;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragDialog;
import cz.ixvovo.eVito.view.ToggleActivityItem;
import cz.ixvovo.eVito.view.ToggleStartActivityItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class FragHistory extends FragRoot  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ToggleStartActivityItem.OnItemCheckedChangeListener,
													  LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * The order of the constants matters: their ordinals are the loader ids and the keys of
	 * mIndexes, and the filter row is built from the last constant to the first.
	 */
	public enum HistoryFilterType {gluco, tono, weight, pedo, track}
	public static final String INTENT_TRACK="selectedTrack";
	public static final String SYNC_CATEGORY="sync";
	public static final String SYNC_ITEM="item";
	
	//promenene pro filtraci
	private Map<HistoryFilterType, ToggleStartActivityItem> mView=new WeakHashMap<HistoryFilterType, ToggleStartActivityItem>();
	/**
	 * Checked state per toggle, keyed by ordinal; prepareFilterView puts all five keys, so an
	 * index in this array equals the ordinal.
	 */
	private SparseBooleanArray mIndexes=new SparseBooleanArray();
	/**
	 * Type of the loader that delivered the current cursor, so refreshAdapter knows which loader
	 * id to destroy.
	 */
	private HistoryFilterType last;
	/**
	 * Type currently selected; the adapter chooses its layout and column reading from this, so it
	 * has to match the loaded cursor.
	 */
	private HistoryFilterType actualType;
	
	private ListView listView;
	private HistoryItemAdapter mAdapter;
	private HorizontalScrollView hsv;

	//service
	private ServiceTrack mService;
	/**
	 * Row picked by a long tap, read later by confirmDeleteTrack or confirmDeleteMeasure.
	 */
	private HistoryItem item_delete;

	
	public static FragHistory newInstace()
	{
		FragHistory fh=new FragHistory();
		Bundle b=new Bundle();
		b.putString("dummy", "dummy");
		fh.setArguments(b);
		return fh;
	}
	
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		// Track is the starting filter, matching the only toggle that prepareFilterView checks.
		actualType=HistoryFilterType.track;
		mAdapter=new HistoryItemAdapter(getActivity());
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.frag_history, container, false);
		listView=(ListView)v.findViewById(R.id.historyList);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(mAdapter);
		prepareFilterView(v, inflater);
		hsv=(HorizontalScrollView)v.findViewById(R.id.detailScrollContainer);
		return v;
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Shows the loading view while the list is empty, until onLoadFinished clears it.
		listView.setEmptyView(getView().findViewById(R.id.historyLoading));
		// The loader id is always an ordinal of HistoryFilterType, as passed by refreshAdapter.
		HistoryFilterType type=HistoryFilterType.values()[id];
		CursorLoader loader=null;
		
		switch (type) {
		case track:
		{
			// Non-deleted tracks of the signed-in user's email, newest end date first.
			loader=new CursorLoader(getActivity(),
					TrackMeta.CONTENT_URI, null,"deleted = 0 AND username = ?",  new String[]{StaticSettings.getEmail()}, "date_end DESC");
			break;
		}
		case gluco:
		{
			loader=GlukoMeta.getLoader(getActivity());
			break;
		}
		case pedo:
		{
			loader=PedoMeta.getLoader(getActivity());
			break;
		}
		case tono:
		{
			loader=TonoMeta.getLoader(getActivity());
			break;
		}
		case weight:
		{
			loader=WeightMeta.getLoader(getActivity());
			break;
		}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Records which loader is active so the next refresh can destroy it by id.
		last=HistoryFilterType.values()[loader.getId()];
		listView.setEmptyView(null);
		// swapCursor replaces the cursor without closing the old one; the loader manages cursor
		// lifetimes.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	
	
	/**
	 * Builds one toggle per filter type in reverse ordinal order, so track ends up leftmost and
	 * gluco rightmost; only the track toggle starts checked.
	 */
	private void prepareFilterView(View v, LayoutInflater inflater)
	{
		LinearLayout ll=(LinearLayout)v.findViewById(R.id.starActivityItemContainer);
		ll.removeAllViews();
		
		for (int i=HistoryFilterType.values().length-1; i>-1; i--) {
			HistoryFilterType temp=HistoryFilterType.values()[i];
			ToggleStartActivityItem reusable=(ToggleStartActivityItem)inflater.inflate(R.layout.start_activity_item, ll, false);
			reusable.setItemHistoryFilter(temp);
			reusable.setOnItemCheckedChangeListener(this);
			reusable.setChecked(temp==HistoryFilterType.track);
			mView.put(temp, reusable);
			mIndexes.put(temp.ordinal(), reusable.getChecked());
			ll.addView(reusable);
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's HistoryItem was stored as its tag by bindView.
		HistoryItem item=(HistoryItem)view.getTag();
		// Pedometer rows offer no delete dialog; returning false leaves the long tap unconsumed.
		if(item.historyType.equals(HistoryFilterType.pedo))
			return false;
		
		FragDialog frd;
		switch (item.historyType) {
		case track:
		{
			// A track whose id matches the service's current track while the service is not
			// stopped is still recording, so it is refused with a toast.
			if(mService.getActualTrack()!=null && item.id==mService.getActualTrack().getID() && mService.getTrackState()!=ServiceTrack.TrackState.Stoped)
			{
				NotificationCenter.INSTANCE.showSimpleToast(getString(R.string.runningCannotBeDeleted));
				return true;
			}
			else
				frd=FragDialog.newInstance(getString(R.string.confirmDeleteTrack), FragDialog.WhichDialog.delete);
			break;
		}

		default:
		{
			frd=FragDialog.newInstance(getString(R.string.confirmDeleteMeasure), FragDialog.WhichDialog.invalid);
			break;
		}
		}
		 // nastaveni toho co chceme smazat
		item_delete=item;
		frd.show(getFragmentManager(), "dialog");
		return true;
	}
	
	

	/**
	 * Tracks open ActivityDetail with the track id under INTENT_TRACK; measurements open
	 * ActivityAntDetail with the row id and its filter type.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;
		HistoryItem hi=(HistoryItem)view.getTag();
		if(hi.historyType==HistoryFilterType.track)
		{
			i=new Intent(getActivity(), ActivityDetail.class);
			i.putExtra(INTENT_TRACK, hi.id);
			// pokud se prave jede tak se posle priznak
			if(mService.getActualTrack()!=null && hi.id==mService.getActualTrack().getID() && mService.getTrackState()!=ServiceTrack.TrackState.Stoped)
				i.putExtra("running", true);
		}
		else
		{
			i=new Intent(getActivity(),ActivityAntDetail.class);
			i.putExtra("id", hi.id);
			i.putExtra("type", hi.historyType);
		}
		startActivityForResult(i, 0);
	}

	/**
	 * Reloads the selected type and then scrolls back to the first row that was visible before the
	 * reload.
	 */
	@Override
	public void refreshState(Activity activity) {
		if (listView!=null)
		{
			int index=listView.getFirstVisiblePosition();
			refreshAdapter(actualType);
			listView.setSelectionFromTop(index, 0);
		}
	}
	
	/**
	 * Clears the adapter and destroys the previous loader before initLoader, whose callbacks then
	 * create and deliver the new cursor; on the first call last is null and nothing is destroyed.
	 */
	private void refreshAdapter(HistoryFilterType type)
	{
		if(last!=null)
		{
			mAdapter.changeCursor(null);
			getLoaderManager().destroyLoader(last.ordinal());
		}
		
		getLoaderManager().initLoader(type.ordinal(), null, this);
	}
	
	

	@Override
	void onServiceConnected(ServiceTrack service) {
		// Keeps the track service used by the tap handlers to detect a track still being recorded.
		mService=service;
	}
	
	/**
	 * Marks the track deleted locally, then reads it back and passes it to ChangeTrack.
	 */
	public void confirmDeleteTrack()
	{
		TrackMeta.deleteTrack(getActivity().getContentResolver(), item_delete.id);
		new ChangeTrack().execute(TrackMeta.getTrack(eVitoApp.getResolver(), item_delete.id));
	}
	
	public void confirmDeleteMeasure()
	{
		// Built from item_delete before the local state changes; okolnostMereni is -1 for every
		// type except glucose.
		ChangeAntDeviceData data=new ChangeAntDeviceData(item_delete.id,item_delete.serverId,item_delete.historyType, false, item_delete.okolnostMereni);
		switch (item_delete.historyType) {
		case gluco:
		{
			GlukoMeta.updateState(getActivity().getContentResolver(), true, item_delete.id);
			break;
		}
		case pedo:
		{
			PedoMeta.updateState(getActivity().getContentResolver(), true, item_delete.id);
			break;
		}
		case tono:
		{
			TonoMeta.updateState(getActivity().getContentResolver(), true, item_delete.id);			
			break;
		}
		case weight:
		{
			WeightMeta.updateState(getActivity().getContentResolver(), true, item_delete.id);
			break;
		}
		default:
			break;
		}
		new ChangeAntDeviceTask().execute(data);
	}
	
	/**
	 * Binds rows for whichever type actualType names; the track layout and the ANT layout are two
	 * separate view types.
	 */
	public class HistoryItemAdapter extends CursorAdapter
	{
		private LayoutInflater mInflater;
		private SimpleDateFormat sdf;
		
		public HistoryItemAdapter(Context context)
		{
			super(context , null, 0);
			sdf=new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			mInflater=LayoutInflater.from(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			HistoryItem temp=new HistoryItem();
			switch (actualType) {
			case track:
			{
				Track tr=new Track();
				tr.setStatisticsData(c.getBlob(c.getColumnIndex("statistics")));
				tr.setID(c.getInt(c.getColumnIndex("_id")));
				tr.setName(c.getString(c.getColumnIndex("name")));
				tr.setComment(c.getString(c.getColumnIndex("comment")));
				tr.getStatistics().distance = c.getInt(c.getColumnIndex("length"));
				Date temp_start = new Date();
				temp_start.setTime(c.getLong(c.getColumnIndex("date_start")));
				tr.getStatistics().startDate=temp_start;
				Date temp_end = new Date();
				temp_end.setTime(c.getLong(c.getColumnIndex("date_end")));
				tr.getStatistics().endDate =  temp_end;
				// The stored integer is used as an index into Track.ActivityType, so it must be an
				// ordinal of that enum.
				tr.setActivity_type(Track.ActivityType.values()[c.getInt(c.getColumnIndex("activity_type"))]);
				tr.setUsername(c.getString(c.getColumnIndex("username")));
				tr.setIs_closed(c.getInt(c.getColumnIndex("closed")) == 1);
				tr.setIs_synchronized(c.getInt(c.getColumnIndex("synchronized")) == 1);
				tr.setIs_deleted(c.getInt(c.getColumnIndex("deleted")) == 1);
				tr.setServer_id(c.getLong(c.getColumnIndex("server_id")));
				
				temp.id=tr.getID();

				// For tracks value1 is distance, value2 travel time, value3 average speed and
				// value4 calories, matching the label order in getTextRes.
				temp.value3=tr.getStatistics().GetAvgSpeedString();

				temp.value4=tr.getStatistics().GetStringCalories(tr.getActivity_type());
				
				temp.value1= tr.getStatistics().GetDistanceString();

				temp.value2=tr.getStatistics().GetStringTravelTime();

				temp.type=tr.getActivity_type();
				temp.hasPoints=tr.getStatistics().hasPoints;
				temp.date=tr.getStatistics().endDate;
				temp.historyType=HistoryFilterType.track;
				
				break;
			}
			case gluco:
			{
				// Column 3 holds the measurement circumstance id; a result with serverId -1 is
				// shown as "-".
				OkolnostMereniMeta.OkolnostMereni okolnost=OkolnostMereniMeta.getOkolnost(eVitoApp.getResolver(), c.getInt(3));
				temp.id=c.getInt(0);
				temp.historyType=HistoryFilterType.gluco;

				temp.value1=TextFormatter.formatValue(Convert.GlucoseToUserUnit(c.getDouble(2)));

				temp.value2=null;

				temp.value3=(okolnost.serverId==-1) ? "-": okolnost.nazev;
				
				temp.value4=null;
				
				// Column 1 holds the measurement time as an int, converted through
				// Utils.intToGregorianCalendar.
				temp.date=Utils.intToGregorianCalendar(c.getInt(1)).getTime();

				temp.deviceName=c.getString(5);
				
				temp.serverId=c.getInt(4);
				temp.okolnostMereni=okolnost.serverId;
				
				break;
			}
			case pedo:
			{
				temp.id=c.getInt(0);
				temp.historyType=HistoryFilterType.pedo;

				// Steps are printed without decimals, so 1234.6 becomes "1235".
				temp.value1=String.format("%.0f",c.getDouble(3));

				// Column 2 is divided by 4.2 before conversion, so 420 becomes 100.
				temp.value2=TextFormatter.formatValue(Convert.CaloriesToUserUnit(c.getDouble(2)/4.2));

				// Column 4 is divided by 1000 to get kilometres, so 2500 becomes 2.5 km before
				// conversion to the user's unit.
				temp.value3=TextFormatter.formatValue(Convert.DistanceKMToUserUnit(c.getDouble(4)/1000));

				temp.value4=null;

				temp.date=Utils.intToGregorianCalendar(c.getInt(1)).getTime();

				temp.deviceName=c.getString(6);
				
				temp.serverId=c.getInt(5);
				temp.okolnostMereni=-1;
				
				break;
			}
			case tono:
			{
				temp.id=c.getInt(0);
				temp.historyType=HistoryFilterType.tono;

				temp.value1=TextFormatter.formatValue(c.getDouble(2));

				temp.value2=TextFormatter.formatValue(c.getDouble(4));
				
				temp.value3=String.format("%.0f",c.getDouble(3));

				temp.value4=null;

				temp.date=Utils.intToGregorianCalendar(c.getInt(1)).getTime();

				temp.deviceName=c.getString(6);
				
				temp.serverId=c.getInt(5);
				
				temp.okolnostMereni=-1;
				
				break;
			}
			case weight:
			{
				temp.id=c.getInt(0);
				temp.historyType=HistoryFilterType.weight;

				// Column 5 is divided by 1000, so 72500 is shown as 72.5; the same value is passed
				// with columns 4 and 3 to WeightToUserUnit for value3 and value4.
				temp.value1=TextFormatter.formatValue(c.getDouble(5)/1000);

				temp.value2=TextFormatter.formatValue(c.getDouble(6));

				temp.value3=TextFormatter.formatValue(Convert.WeightToUserUnit(c.getDouble(5)/1000,c.getDouble(4)));

				temp.value4=TextFormatter.formatValue(Convert.WeightToUserUnit(c.getDouble(5)/1000,c.getDouble(3)));

				temp.date=Utils.intToGregorianCalendar(c.getInt(1)).getTime();

				temp.deviceName=c.getString(8);
				
				temp.serverId=c.getInt(7);
				
				temp.okolnostMereni=-1;
				
				break;
			}
			default:
				break;
			}
			v.setTag(temp);
			refreshItem(v,  temp);
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Every row has the same type at a time, because the list only ever holds one filter
			// type.
			return (actualType==HistoryFilterType.track) ? 0 : 1;
		}
		

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return (actualType==HistoryFilterType.track)? mInflater.inflate(R.layout.item_history_track, parent, false) : mInflater.inflate(R.layout.item_history_ant, parent, false);
		}
		
		
		
		/**
		 * Fills the four value/label pairs, title, icon, date and the track pin from the item that
		 * bindView built.
		 */
		private void refreshItem(View view, HistoryItem item)
		{
			 ImageView pin = (ImageView) view.findViewById(R.id.valuePin);
			 ImageView valueImg=(ImageView) view.findViewById(R.id.valueImage);
			 TextView valueText=(TextView) view.findViewById(R.id.valueName);
			 TextView value3Value=(TextView) view.findViewById(R.id.value3Value);
			 TextView value3Text=(TextView) view.findViewById(R.id.value3Text);
			 TextView value4Text=(TextView) view.findViewById(R.id.value4Text);
			 TextView value4Value=(TextView) view.findViewById(R.id.value4Value);
			 TextView value1Value=(TextView) view.findViewById(R.id.value1Value);
			 TextView value1Text=(TextView) view.findViewById(R.id.value1Text);
			 TextView value2Value=(TextView) view.findViewById(R.id.value2Value);
			 TextView value2Text=(TextView) view.findViewById(R.id.value2Text);
			 TextView date=(TextView) view.findViewById(R.id.valueDate);
			 
			 // Both arrays have four entries aligned with value1 to value4; -1 means that slot has
			 // no label.
			 int[] textRes=getTextRes(item.historyType);
			 int[] unitRes=getUnitRes(item.historyType);
			 
			 setAndCheckView(value1Value, value1Text, item.value1, formatUnitText(textRes[0], unitRes[0]));
			 

			 if(item.historyType==HistoryFilterType.track)
				 setAndCheckView(value2Value, value2Text, item.value2.substring(0, item.value2.lastIndexOf(":")), formatTime(item.value2));
			 else setAndCheckView(value2Value, value2Text, item.value2, formatUnitText(textRes[1], unitRes[1]));
			 setAndCheckView(value3Value, value3Text, item.value3, formatUnitText(textRes[2], unitRes[2]));
			 setAndCheckView(value4Value, value4Text, item.value4, formatUnitText(textRes[3], unitRes[3]));
			 
			 int[] titleRes;
			 if(item.historyType==HistoryFilterType.track)
				 titleRes=ToggleActivityItem.getRes(item.type);
			 else titleRes=getAntRes(item.historyType);
			 
			 valueImg.setImageResource(titleRes[1]);
			 // A device name from the cursor takes the place of the generic device title.
			 if(item.deviceName==null)
				 valueText.setText(titleRes[0]);
			 else valueText.setText(item.deviceName);
			 
			 date.setText(sdf.format(item.date));
			 
			 
			 // The pin is only touched for tracks: shown with the track id as its tag when the
			 // track has points, hidden otherwise.
			 if(item.historyType==HistoryFilterType.track)
			 if (item.hasPoints)
				{
					pin.setImageResource(R.drawable.item_history_pin_on);
				pin.setVisibility(View.VISIBLE);
				pin.setTag(item.id);
			 	} else
			 	{
			 		pin.setVisibility(View.INVISIBLE);
			 	}
		}
		
		/**
		 * A null value hides both the value and its label; INVISIBLE keeps their space in the
		 * layout, so rows stay aligned.
		 */
		private void setAndCheckView(TextView value, TextView text, String valueHodnota, CharSequence textHodnota)
		{
			if (valueHodnota==null)
			{
				value.setVisibility(View.INVISIBLE);
				text.setVisibility(View.INVISIBLE);
			}
			else
			{
				value.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				value.setText(valueHodnota);
				text.setText(textHodnota);
			}
		}
		
		
		/**
		 * Unit string ids per slot; some come from Convert so they follow the user's unit setting.
		 */
		private int[] getUnitRes(HistoryFilterType historyType)
		{
			int[] res=null;
			switch (historyType) {
			case track:
			{
				res=new int[]{Convert.distanceUserUnit(), -1,Convert.speedUserUnit(),Convert.caloriesUserUnit()};
				break;
			}
			case gluco:
			{
				res=new int[]{Convert.glucoseUserUnit(), -1,-1,-1};
				break;
			}
			case pedo:
			{
				res=new int[]{R.string.unitKroku, Convert.caloriesUserUnit(),Convert.distanceUserUnit(),-1};
				break;
			}
			case tono:
			{
				res=new int[]{R.string.unitTlak, R.string.unitPuls,R.string.unitTlak,-1};
				break;
			}
			case weight:
			{
				res=new int[]{R.string.unitWeight, R.string.unitNoUnit,Convert.weightUnit(),Convert.weightUnit()};
				break;
			}
			default:
				break;
			}
			return res;
		}
		
		/**
		 * Label string ids per slot, in the same order as the values set in bindView.
		 */
		private int[] getTextRes(HistoryFilterType historyType)
		{
			int[] res=null;
			switch (historyType) {
			case track:
			{
				res=new int[]{R.string.distance, R.string.time,R.string.speed,R.string.energy};
				break;
			}
			case gluco:
			{
				res=new int[]{R.string.glykemie, -1,-1,-1};
				break;
			}
			case pedo:
			{
				res=new int[]{R.string.pocetKroku, R.string.pocetKalorii,R.string.vzdalenost,-1};
				break;
			}
			case tono:
			{
				res=new int[]{R.string.systola, R.string.puls,R.string.diastola,-1};
				break;
			}
			case weight:
			{
				res=new int[]{R.string.vaha, R.string.bmi,R.string.tukovaHmota,R.string.svalovaHmota};
				break;
			}
			default:
				break;
			}
			return res;
		}
		
		private CharSequence formatTime(String time)
		{
			// Builds "label\n##seconds##" and gives the text between the ## tokens a fixed ARGB
			// color.
			CharSequence finalText=getString(R.string.time)+"\n##"+time.substring(time.lastIndexOf(":")+1)+"##";
			return TextFormatter.setSpanBetweenTokens(finalText, "##", new ForegroundColorSpan(0xffA7ADB2));
		}
		
		private CharSequence formatUnitText(int resId, int unit)
		{
			// Any -1 slot gives a null label; the values in those slots are null too, so
			// setAndCheckView hides them.
			if((resId==-1 || unit==-1)) 
				return null;
			CharSequence finalText=getString(resId)+"\n##"+getString(unit)+"##";
			return TextFormatter.setSpanBetweenTokens(finalText, "##", new ForegroundColorSpan(0xffA7ADB2));
		}
	}
	
	
	/**
	 * Returns name string, off icon and on icon for an ANT type; track and any other type give
	 * null.
	 */
	public static int[] getAntRes(HistoryFilterType historyType)
	{
		int[] res=null;
		switch (historyType) {
		case gluco:
		{
			res=new int[]{R.string.glukometr, R.drawable.small_glukometr_off,R.drawable.small_glukometr_on};
			break;
		}
		case pedo:
		{
			res=new int[]{R.string.pedometer, R.drawable.small_pedometr_off,R.drawable.small_pedometr_on};
			break;
		}
		case tono:
		{
			res=new int[]{R.string.tonometr, R.drawable.small_tonometr_off, R.drawable.small_tonometr_on};
			break;
		}
		case weight:
		{
			res=new int[]{R.string.vaha, R.drawable.small_vaha_off, R.drawable.small_vaha_on};
			break;
		}
		default:
			break;
		}
		return res;
	}
	
	@Override
	public void onItemCheckedChange(Enum<?> type, boolean isChecked) {
		// On a check, indexOfValue(true) still finds the previously checked toggle because the new
		// state is recorded only after it; that toggle is unchecked before the list reloads.
		if (isChecked)
		{
			actualType=(HistoryFilterType)type;
			int index_last=mIndexes.indexOfValue(true);
			mView.get(HistoryFilterType.values()[index_last]).setChecked(false);
			mIndexes.put(index_last, false);
			refreshAdapter(actualType);
		}
		
		// Unchecks simply record false for their ordinal.
		mIndexes.put(type.ordinal(), isChecked);
		if(mIndexes.size()>=4)
			{
				// Gluco and tono have the lowest ordinals and so sit at the right end of the
				// reversed filter row; the scroll view moves right for them and left for the
				// others.
				if(actualType.ordinal()<2)
					hsv.arrowScroll(View.FOCUS_RIGHT);
				else hsv.arrowScroll(View.FOCUS_LEFT);
			}
	}

	/**
	 * Row data built by bindView and kept as the row view's tag.
	 */
	public static class HistoryItem implements Serializable,Comparable<HistoryItem>
	{
		
		private static final long serialVersionUID = 2248522668477276710L;
		public int id;
		public HistoryFilterType historyType;
		public Track.ActivityType type;
		public Date date;
		public String value1;
		public String value2;
		public String value3;
		public String value4;
		public int serverId;
		/**
		 * Circumstance id for glucose rows; -1 for every other type.
		 */
		public int okolnostMereni;
		public boolean isShow=true;
		public String deviceName;
		public boolean hasPoints;

		@Override
		public int compareTo(HistoryItem another) {
			// Sorts newer dates first; equal dates give -1, so the result is never 0.
			return this.date.before(another.date) ? 1 : -1;
		}

	} 

	
}
