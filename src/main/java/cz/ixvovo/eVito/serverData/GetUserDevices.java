package cz.ixvovo.eVito.serverData;

import android.content.Intent;
import android.os.AsyncTask;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the user's devices and makes the local device table match the server list.
 */
public class GetUserDevices extends AsyncTask<Void, Void, Integer> {

	@Override
	protected Integer doInBackground(Void... params) {
		return getUserDevices();
	}
	
	private OnTaskEndListener mListener;
	
	public GetUserDevices()
	{
		
	}
	
	/**
	 * @param listener notified with the result when the download ends
	 */
	public GetUserDevices(OnTaskEndListener listener)
	{
		this.mListener=listener;
	}
	
	/**
	 * Gets all user devices from server, saves it into database
	 */
	public static int getUserDevices()
	{
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		HttpClient httpclient =  Utils.getNewHttpClient(nameValuePairs);

		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";
		
		nameValuePairs.add(new BasicNameValuePair("procedure", "GetUserDevices2"));
		nameValuePairs.add(new BasicNameValuePair("user_id", StaticSettings.getUserID() + ""));
		
		HttpPost request = new HttpPost(url);

		ResponseHandler<String> handler = new BasicResponseHandler();
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			String result = httpclient.execute(request, handler);
			
			JSONObject chyba = new JSONObject(result);
			// The device list is processed only after the token check passes.
			if (Utils.checkToken(chyba))
				deserialize(result);
			else
				return -1;
			
		} catch (ClientProtocolException e) {
			return Utils.CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {
			return Utils.IO_EXCEPTION;
		}
		catch (Exception ex)
		{
			return Utils.EXCEPTION;
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		
		// Any negative code adds a failed-download notification. The listener is optional because
		// the no-argument constructor leaves it null.
		if(result<0)
			NotificationCenter.INSTANCE.addNotification(Note.NoteType.FailedDownloadDevices);
		
		// callback
		if (this.mListener!=null)
			this.mListener.onTaskEnd(OnTaskEndListener.Task.UserDevices, result);
	}
	
	/**
	 * Get data from json and saves them to internal database
	 * If in database is new device, sends notification that the device was added
	 * If in database is device that is not present on server, sends notification that the device is no longer synced.
	 * @param data
	 * @throws JSONException
	 */
	private static void deserialize(String data) throws JSONException{
		// All parsing finishes before the database is touched. A malformed response, such as
		// missing "Devices" or a non-numeric serial, throws and changes nothing.
		JSONObject obj=new JSONObject(data);
		JSONArray arr=obj.getJSONArray("Devices");
		List<UserDeviceMeta.UserDevice> devices =new ArrayList<UserDeviceMeta.UserDevice>();
		for(int i=0;i<arr.length();++i)
		{
			obj=arr.getJSONObject(i);
			short devType = (short) obj.getInt("DeviceType");
			
			// Only these device types are kept. All other types are skipped.
			switch(devType)
			{
				case 4:
				case 5:
				case 6:
				case 7:
				case 16:
				case 19:
				case 20:
				case 21:
					UserDeviceMeta.UserDevice dev=new UserDeviceMeta.UserDevice();
					dev.id=obj.getInt("ID");
					dev.userProfile=(short)(obj.isNull("UserProfile")?-1:obj.getInt("UserProfile"));
					dev.deviceType=devType;
					dev.name=obj.getString("Name");

					// Entries without a SerialNumber are dropped entirely.
					if(obj.optString("SerialNumber", null)!=null)
					{
						if (devType==19 || devType==20 || devType==21)
						{
							// E.g. "ab12;x" becomes "AB12".
							String pom = obj.getString("SerialNumber").toUpperCase(Locale.getDefault());
							if (pom.contains(";"))
								dev.serialNumber = pom.substring(0, pom.indexOf(";"));
							else 
								dev.serialNumber = pom;
						}
						else
						{
							// deviceId keeps only the low 16 bits of the serial, except for type
							// 16. E.g. "70000" gives 4464.
							if(devType!=16)
							{
								dev.deviceId = Long.valueOf(obj.getString("SerialNumber")) & 0xffffL;
								dev.serialNumber = obj.getString("SerialNumber");
							}else{
								dev.deviceId = Long.valueOf(obj.getString("SerialNumber"));
								dev.serialNumber = obj.getString("SerialNumber");
							}
						}
						devices.add(dev);
					}

					break;
				default:
					break;
			}
		}
		
		List<UserDeviceMeta.UserDevice> databaseDevs=UserDeviceMeta.getAll();
		List<Integer> serverDevices=new ArrayList<Integer>();
		int addedDevs=0;
		
		/**
		 * Check all devices from server, if some device is not in database,
		 * add it to database and send notification. 
		 * Always check if device is in serverDevices to check if some device should be unpaired (needed later)
		 */
		for(int i=0;i<devices.size();i++)
		{
			int deviceId=devices.get(i).id;
			if(!arrayContainsDeviceId(databaseDevs,deviceId))
			{
				//if device is not in database, save data
				NotificationCenter.INSTANCE.addNotification(Note.NoteType.UserDeviceAdded, devices.get(i).serialNumber+"", Integer.valueOf(devices.get(i).deviceType));
				addedDevs++;
				// Appending here keeps the new device from being deleted by the next loop. It also
				// makes a repeated id later in the server list count as already present.
				databaseDevs.add(devices.get(i));
				UserDeviceMeta.insert(devices.get(i));				
			}
			serverDevices.add(deviceId);
		}
		//Here we want to remove device from database
		for(UserDeviceMeta.UserDevice d:databaseDevs)
		{
			// Every local device missing from the server list is deleted, so an empty "Devices"
			// array clears them all.
			if(!arrayIntContainsDeviceId(serverDevices,d.id))
			{
				NotificationCenter.INSTANCE.addNotification(Note.NoteType.UserDeviceDeleted, d.serialNumber+"", Integer.valueOf(d.deviceType));
				// Removals are counted too, so the total and the broadcast cover every change.
				addedDevs++;
				UserDeviceMeta.deleteDevice(d.id);
			}
		}

		if(addedDevs>0)
		{
			NotificationCenter.INSTANCE.addNotification(Note.NoteType.UserDeviceTotalAdded, addedDevs);
			eVitoApp.getAppContext().sendBroadcast(new Intent("cz.ixvovo.evito.syncUserDevicesDone"));
		}		
	}

	/**
	 * Checks whether list of devices containes deviceId
	 */
	private static boolean arrayContainsDeviceId(List<UserDeviceMeta.UserDevice> devs, int deviceId)
	{
		for(UserDeviceMeta.UserDevice d:devs)
		{
			if(d.id==deviceId)
				return true;
		}

		return false;
	}
	
	/**
	 * Checks whether list of device ids containes deviceId
	 */
	private static boolean arrayIntContainsDeviceId(List<Integer> devs, int deviceId)
	{
		for(int i=0;i<devs.size();i++)
		{
			// devs.get(i) is unboxed because deviceId is an int, so values are compared, not
			// references.
			if(devs.get(i)==deviceId)
				return true;
		}
		return false;
	}
}
