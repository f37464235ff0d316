/*
 * Lists the Bluetooth devices already bonded to the phone. The list is reloaded on every resume.
 * The search button opens the system Bluetooth settings, where pairing happens, and coming back
 * reloads the list through onResume. Tapping a row does nothing.
 */
package cz.ixvovo.eVito.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.TextFormatter;

import java.util.ArrayList;

public class ActivityPairBT extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<BluetoothDevice> mData;
	private ListView mList;
	private DeviceAdapter mAdapter;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_bt);
		mData = new ArrayList<BluetoothDevice>();
		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new DeviceAdapter(this);

		// The empty view is shown when there is no adapter, when Bluetooth is off, or when no
		// device is bonded.
		mList.setEmptyView(findViewById(android.R.id.empty));
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(this);
		findViewById(R.id.btSearchBtn).setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// getDefaultAdapter returns null on hardware without Bluetooth; the list is then cleared
		// and stays empty.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mData.clear();
		if (mBluetoothAdapter != null)
			mData.addAll(mBluetoothAdapter.getBondedDevices());
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onClick(View v) {
		// Pairing is left to the system settings screen; this activity only picks up the result
		// when it resumes.
		Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivity(intent);
		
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
		public BluetoothDevice getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no recycled view to reuse.
			if(convertView == null) 
				convertView = mInflater.inflate(R.layout.pair_hrm_item, parent, false);
			
			BluetoothDevice device = getItem(position);
			TextView textNum = (TextView) convertView.findViewById(R.id.numberDevice);
			
			// getName can return null, and the concatenation then shows the text "null".
			textNum.setText(formatText(device.getName() + "\n", device.getAddress()));
			
			return convertView;
		}
		
		private CharSequence formatText(String... text) {				
			// The name goes between the two ## markers, and the address follows after a space. For
			// example, name "HRM" gives "##HRM\n## " followed by the address, and TextFormatter
			// applies the grey colour and 1.3x size to the text between the markers.
			CharSequence result = "##" + text[0]  + "## " + text[1];
			
			return TextFormatter.setSpanBetweenTokens(result, "##",
													 new ForegroundColorSpan(0xFFA0A0A0),
													 new RelativeSizeSpan(1.3f));
		}
	}

}
