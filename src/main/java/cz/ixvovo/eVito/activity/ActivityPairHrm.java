/*
 * Searches for ANT heart rate monitors and pairs the chosen one. On resume it broadcasts a pair
 * request and collects device IDs from reply broadcasts. If nothing has arrived after 10 seconds,
 * the empty view switches from "searching" to "no device". Tapping a row asks for confirmation;
 * confirming shows a wait fragment and runs PairDevice, then on success GetUserDevices, and shows
 * a toast when that also succeeds. onPause stops the search and cleans up.
 */
package cz.ixvovo.eVito.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.serverData.GetUserDevices;
import cz.ixvovo.eVito.serverData.PairDevice;
import cz.ixvovo.eVito.view.FragDialog;
import cz.ixvovo.eVito.view.WaitFragment;

public class ActivityPairHrm extends FragmentActivity implements AdapterView.OnItemClickListener, FragDialog.OnEndDialogInterface, OnTaskEndListener {
	/**
	 * Keyed by serial number, so repeated replies from the same device replace one entry. valueAt
	 * then lists the devices in ascending serial order.
	 */
	private SparseArray<HRMAdapterStruct> mData;
	private DeviceAdapter mAdapter;
	private ListView mList;
	
	/**
	 * Survives recreation through onSaveInstanceState, so a confirmation that arrives after
	 * recreation still pairs the tapped device.
	 */
	private int selectedNum;
	private Handler mHandler;
	
	private WaitFragment mDialog;
	
	/**
	 * Timeout action: hides the "searching" view and makes the "no device" view the list's empty
	 * view. It is posted by startSearchAnimation and cancelled in onPause.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			mList.setEmptyView(findViewById(R.id.noSearchedDevice));
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A reply without the extra is stored as device -1.
			int deviceNum = intent.getIntExtra("HRM_DEVICE_ID", -1);
			HRMAdapterStruct data = new HRMAdapterStruct();
			data.serialNo = deviceNum;
			mData.put(data.serialNo, data);
			// notifyDataSetChanged has to run on the UI thread, so it is wrapped in runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	class HRMAdapterStruct{
        int serialNo;    //This is the device serial number.
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_hrm);
		mHandler = new Handler();
		mData = new SparseArray<HRMAdapterStruct>();
		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new DeviceAdapter(this);

		mDialog = WaitFragment.newInstance();
		
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(this);
		if (savedInstanceState != null)
			selectedNum = savedInstanceState.getInt("selected");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected", selectedNum);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startSearchAnimation();
		// Results from earlier searches are dropped, so each resume starts a fresh search.
		mData.clear();
		mAdapter.notifyDataSetChanged();
		
		// The receiver is registered before the pair request goes out, so early replies are not
		// lost.
		registerReceiver(mReceiver, new IntentFilter("cz.ixvovo.eVito.hrm_device"));
		
		sendBroadcast(new Intent("cz.ixvovo.eVito.pairHrm"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending timeout and stops listening, then tells the search to stop. The wait
		// fragment is dismissed allowing state loss because the state may already be saved at this
		// point.
		mHandler.removeCallbacks(mRunnable);
		unregisterReceiver(mReceiver);
		sendBroadcast(new Intent("cz.ixvovo.eVito.stopPairHrm"));
		if(mDialog.isAdded())
			mDialog.dismissAllowingStateLoss();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's data object comes from the tag that getView set.
		HRMAdapterStruct hrm = (HRMAdapterStruct) view.getTag();
		selectedNum = hrm.serialNo;
		FragDialog dialog = FragDialog.newInstance(getString(R.string.searchingHRMTitleDialog), FragDialog.WhichDialog.pairHrm);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onEndDialog(FragDialog.WhichDialog type) {
		// Every dialog type is treated as a confirmation. The wait fragment stays up until
		// onTaskEnd dismisses it.
		mDialog.show(getSupportFragmentManager(), "WAIT");
		new PairDevice(ActivityPairHrm.this).execute(selectedNum, 16, -1);
	}
	
	
	
	@Override
		public void onTaskEnd(Task task, int result) {
			// After a successful PairDevice (result 0), the device list is fetched and the wait
			// fragment stays up. Any other result dismisses it with no message. UserDevices always
			// dismisses it, and shows the success toast only for 0.
			switch(task) {
			case PairDevice:
				switch(result) {
				case 0:
					new GetUserDevices(this).execute();
					break;
				default:
					if(mDialog.isAdded())
						mDialog.dismissAllowingStateLoss();
				}

				break;
			case UserDevices:
				if(mDialog.isAdded())
					mDialog.dismissAllowingStateLoss();
				switch(result) {
				case 0:
					Toast.makeText(this, R.string.hrmPairedSuccesfully, Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			}

		}

	class DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public DeviceAdapter(Context c) {
			mInflater = LayoutInflater.from(c); 
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public HRMAdapterStruct getItem(int position) {
			return mData.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) 
				convertView = mInflater.inflate(R.layout.pair_hrm_item, parent, false);
			
			HRMAdapterStruct hrm = getItem(position);
			TextView textNum = (TextView) convertView.findViewById(R.id.numberDevice);
			
			// The serial number goes between the ## markers. For example, 12345 gives the label
			// text followed by " ##12345##", and only the number is styled.
			textNum.setText(formatText(getString(R.string.numberAnt), hrm.serialNo +""));
			
			// The tag lets onItemClick find the device without looking up its position.
			convertView.setTag(hrm);
			
			return convertView;
		}
		
		private CharSequence formatText(String... text) {				
			CharSequence result = text[0] + " ##" + text[1] + "##";
			
			return TextFormatter.setSpanBetweenTokens(result, "##",
													 new ForegroundColorSpan(0xFFA0A0A0),
													 new RelativeSizeSpan(1.3f));
		}
	}
	
	/**
	 * Puts back the "searching" empty view and hides the "no device" view, then schedules the
	 * timeout swap after 10000 ms.
	 */
	private void startSearchAnimation() {
		mList.setEmptyView(findViewById(android.R.id.empty));
		findViewById(R.id.noSearchedDevice).setVisibility(View.GONE);
		mHandler.postDelayed(mRunnable, 10000);
	}

}
