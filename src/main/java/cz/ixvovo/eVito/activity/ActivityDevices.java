/*
 * Keeps the device list in step with the local provider through a loader that exists only between
 * onResume and onPause. It also removes a belt through a confirm dialog followed by two tasks. A
 * long press stores the row's device in mSelected, and confirming the dialog shows a wait fragment
 * and starts DeleteUserDevice. A zero result there starts GetUserDevices, whose end hides the wait
 * fragment and, on zero, shows a success toast.
 */
package cz.ixvovo.eVito.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import cz.ixvovo.eVito.serverData.DeleteUserDevice;
import cz.ixvovo.eVito.serverData.GetUserDevices;
import cz.ixvovo.eVito.view.FragDialog;
import cz.ixvovo.eVito.view.WaitFragment;

import java.util.Locale;

/**
 * Lists the user's devices from the local provider; a long press on a heart-rate belt (type 16)
 * offers to delete it.
 */
public class ActivityDevices extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, FragDialog.OnEndDialogInterface, OnTaskEndListener
{
	/**
	 * Device chosen by the last long press; only its id survives a recreation.
	 */
	private UserDeviceMeta.UserDevice mSelected;	
	private DeviceAdapter mAdapter;
	/**
	 * One wait fragment is reused for the whole activity, and each isAdded check keeps a dismiss
	 * from running when it is not showing.
	 */
	private WaitFragment mDialog; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_devices);
		
		mAdapter = new DeviceAdapter(this, null, false);
		mDialog = WaitFragment.newInstance();
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemLongClickListener(this);
		lv.setEmptyView(findViewById(android.R.id.empty));
		
		// Only the id is restored; the other fields keep their defaults, which is enough for the
		// delete call.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected"))
		{
			mSelected = new UserDeviceMeta.UserDevice();
			mSelected.id = savedInstanceState.getInt("selected");
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (mSelected != null)
			outState.putInt("selected", mSelected.id);
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The loader is created here and destroyed in onPause, so no query runs while the activity
		// is paused.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		getSupportLoaderManager().destroyLoader(0);
		// dismissAllowingStateLoss is used because the state may already be saved at this point.
		if(mDialog.isAdded())
			mDialog.dismissAllowingStateLoss();
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return UserDeviceMeta.getLoader(this);
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor hands the old cursor back without closing it, leaving that to the loader that
		// owns it.
		mAdapter.swapCursor(data);
	}

	
	@Override public void onLoaderReset(Loader<Cursor> loader) {}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The tag is the device bound to this row in bindView; long presses on other device types
		// do nothing.
		if (((UserDeviceMeta.UserDevice) view.getTag()).deviceType == 16)
		{
			mSelected = (UserDeviceMeta.UserDevice) view.getTag();
			FragDialog dialog = FragDialog.newInstance(getString(R.string.deleteUserDevice), FragDialog.WhichDialog.pairHrm);
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		
		// Returning false leaves the long press unconsumed.
		return false;
	}


	@Override
	public void onEndDialog(FragDialog.WhichDialog type) 
	{
		mDialog.show(getSupportFragmentManager(), "WAIT");
		// mSelected comes from the last long press, kept by onSaveInstanceState across a recreation.
		new DeleteUserDevice(this).execute(StaticSettings.getUserID(), mSelected.id); 
	}


	@Override
	public void onTaskEnd(OnTaskEndListener.Task task, int result) 
	{
		switch (task) 
		{
			case DeleteUserDevice:
				switch (result) 
				{
					// A successful delete refreshes the device list; the wait fragment stays up
					// until that task ends.
					case 0:
						new GetUserDevices(this).execute();
						break;
		
					// A failed delete only hides the wait fragment, with no message.
					default:
						if(mDialog.isAdded())
							mDialog.dismissAllowingStateLoss();
						break;
				}
				break;
				
			case UserDevices:
				// Hidden whatever the refresh result, ending the wait begun in onEndDialog.
				if(mDialog.isAdded())
					mDialog.dismissAllowingStateLoss();
				
				switch (result) 
				{
					case 0:
						Toast.makeText(this, R.string.deleteUserSuccesfull, Toast.LENGTH_SHORT).show();
						break;
	
					default:
						break;
				}
				break;
				
		}
	}
	
	
	/**
	 * Needs at least two arguments. Example: "Profile" and "3" become "Profile ##3##", which goes
	 * to setSpanBetweenTokens with the marker, a gray color span and a 1.3× size span.
	 */
	private CharSequence formatText(String ... text) 
	{
		CharSequence result = text[0] + " ##" + text[1] + "##"; 
		return TextFormatter.setSpanBetweenTokens(result,"##", new ForegroundColorSpan(0xFFa0a0a0), new RelativeSizeSpan(1.3f));
	}
	
	
	class DeviceAdapter extends CursorAdapter
	{
		private LayoutInflater mInflater;

		public DeviceAdapter(Context context, Cursor c, boolean autoRequery) 
		{
			super(context, c, autoRequery);
 
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) 
		{
		    // Builds the device from the cursor's current row.
		    UserDeviceMeta.UserDevice ad = UserDeviceMeta.make(cursor);
		 
		    // Picks the icon and the profile line's visibility by type: only 5, 6 and 8 show the
		    // profile, and unknown types clear the icon.
		    switch (ad.deviceType) 
		    {
				case 16:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.hrm_icon);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				case 4:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.pedo);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				case 5:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.vaha);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.VISIBLE);
					break;
					
				case 6:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.tono_ico);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.VISIBLE);
					break;
					
				case 8:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.tono_ico);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.VISIBLE);
					break;
					
				case 7:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.glucose);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				case 19:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.foracare_gluko_black);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				case 20:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.foracare_weight_scale);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				case 21:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageResource(R.drawable.foracare_blood_pressure);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
					
				default:
					((ImageView)convertView.findViewById(R.id.imageAnt)).setImageDrawable(null);
					convertView.findViewById(R.id.profileDevice).setVisibility(View.GONE);
					break;
			}
		    
		    ((TextView)convertView.findViewById(R.id.profileDevice)).setText(formatText(getString(R.string.profileAnt),""+ad.userProfile));
		    
		    String serialNo;
		    // Types 19, 20 and 21 are upper-cased with the default locale; the others are
		    // converted with String.valueOf.
		    if (ad.deviceType==19 || ad.deviceType==20 || ad.deviceType==21) {
		    	serialNo = ad.serialNumber.toUpperCase(Locale.getDefault());
		    }
		    else
		    	serialNo = String.valueOf(ad.serialNumber);
		    ((TextView)convertView.findViewById(R.id.numberDevice)).setText(formatText(getString(R.string.numberAnt), serialNo));
		    // Read back by onItemLongClick to find the pressed device.
		    convertView.setTag(ad);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
		    // Only inflates; bindView fills every field, so recycled rows are fully rebound.
		    return mInflater.inflate(R.layout.user_device_item, parent, false);
		}
		
	}
}
