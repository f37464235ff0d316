package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.supportStructures.HeartRate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Class handles saving HRM measurement to the server
 *
 */
public class HRMDataHandler 
{
	/** Buffer for HRM data - when all buffer is full, data are sent at once */ 
	private List<HeartRate> buffer = new ArrayList<HeartRate>(5);

	/**
	 * Process new measured HRM value
	 * @param hr new measured value
	 * @param workoutID id the value is stored with in the local DB
	 */
	public void processMeasure(HeartRate hr, int workoutID)
	{
		// save data to local DB
		hr.id = HRMMeta.insertHRMValue(eVitoApp.getResolver(), hr, workoutID);
		
		// add data to send buffer, and send data if the buffer is full
		buffer.add(hr);
		// Each value is already stored in the local DB before it is buffered, so a batch that
		// fails to send stays there for processNotSent to pick up.
		if (buffer.size() == 5)
		{
			// toArray copies the five buffered items before clear(), so the task keeps its own
			// array while the list is reused for the next batch.
			new SendTaskSingle().execute(buffer.toArray(new HeartRate[5]));
			buffer.clear();
		}
	}
	
	/**
	 * Check if some of the HR measurements weren't sent and send them
	 */
	private void processNotSent()
	{
		// nothing is sent when not connected to the internet
		if (!Utils.isOnline())
			return;
		
		// Returns the stored measurements that sendData has not marked as sent; a null or empty
		// result starts no task.
		List<HeartRate> data = HRMMeta.getNotSent(eVitoApp.getResolver());
		if (data != null && data.size() > 0)
		{
			new SendTaskList().execute(data);
		}
	}
		
	/**
	 * Send new values to server
	 * @param measures HR measurements to send
	 */
	private void sendData(HeartRate[] measures)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);
		
		 // server destination
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";
		
		// datapairs
		nameValuePairs.add(new BasicNameValuePair("procedure", "SaveHeartRates2"));
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + StaticSettings.getUserID()));
		nameValuePairs.add(new BasicNameValuePair("imei", Installation.id()));
		nameValuePairs.add(new BasicNameValuePair("version", Utils.getAppVersion()));
		// All measurements go in one request as a single JSON array, so they are marked sent
		// together or not at all.
		nameValuePairs.add(new BasicNameValuePair("heart_rates", new Gson().toJson(measures)));
		
		// send data
		HttpPost request = new HttpPost(url);

		try 
		{
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(request, responseHandler);
			JSONObject json = new JSONObject(response);
			
			// A failed token check or a negative result returns without marking anything, so these
			// rows are sent again later.
			if (!Utils.checkToken(json)) return;
			if (json.getInt("result") < 0) return;
			
			// mark all measurements as sent
			for(HeartRate hr : measures)
				HRMMeta.update(eVitoApp.getResolver(), hr, true);
		}
		catch (ClientProtocolException e) 
		{
		}
		catch (IOException e) 
		{
		}
		catch (Exception e) 
		{	
		}
		finally
		{
			// Every call creates its own client, so its connection manager is shut down on every
			// path, including after the early returns.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Async task to send multiple measurements to the server
	 *
	 */
	private class SendTaskList extends AsyncTask<List<HeartRate>, Void, Void>
	{
		@Override
		protected Void doInBackground(List<HeartRate>... params) 
		{
			// The whole list goes to the server as one request.
			HRMDataHandler.this.sendData(params[0].toArray(new HeartRate[0]));
			return null;
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			// Runs on the UI thread after the send and queries for unsent rows again, so sending
			// repeats while unsent rows remain and the device is online.
			HRMDataHandler.this.processNotSent();
		}
	}
	
	/**
	 * Async task to send the buffered HR measurements to the server
	 *
	 */
	private class SendTaskSingle extends AsyncTask<HeartRate, Void, Void> 
	{

		@Override
		protected Void doInBackground(HeartRate... params) 
		{
			HRMDataHandler.this.sendData(params);
			return null;
		}
	}

}
