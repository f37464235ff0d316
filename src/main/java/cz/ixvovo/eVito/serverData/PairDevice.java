/*
 * Sends a device-pairing request for the stored user ID as a JSON body and reports the server's
 * "result" code to an OnTaskEndListener. doInBackground builds the JSON from its three Integer
 * arguments, the user ID and the token, and posts it to the targetServerAnt host. onPostExecute
 * then forwards the code on the UI thread under Task.PairDevice.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a device pairing request for the current user to the server
 *
 */
public class PairDevice extends AsyncTask<Integer, Void, Integer> 
{
	private OnTaskEndListener mListener;

	public PairDevice(OnTaskEndListener listener)
	{
		super();
		mListener = listener;
	}
	
	/**
	 * Needs at least three params; params[0], params[1] and params[2] fill ZarizeniID,
	 * TypZarizeniID and ZarizeniUzivatelID. Returns null when the reply has no "result" or one of
	 * the caught exceptions occurs.
	 */
	@Override
	protected Integer doInBackground(Integer... params) 
	{
		HttpClient httpclient = Utils.getNewHttpClient(null);
		
		String url = eVitoApp.getAppContext().getString(R.string.targetServerAnt) + "/download.ashx?procedure=PairDevice";
		
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put("UzivatelID", StaticSettings.getUserID());
			jo.put("ZarizeniID", params[0]);
			jo.put("TypZarizeniID", params[1]); 			
			jo.put("ZarizeniUzivatelID", params[2]);
			jo.put("Nazev", "");
			// Gson serializes the token and it is stored as a string value, so the body holds JSON
			// text nested inside a JSON string.
			jo.put("HashToken", new Gson().toJson(Utils.getToken()));
			
			HttpPost request = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			request.setEntity(new StringEntity(jo.toString()));
			String response = httpclient.execute(request, responseHandler);
			
			JSONObject json = new JSONObject(response);
			if (!json.isNull("result"))
			{
				return json.getInt("result");
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Integer result)
	{
		// result may be null, so the listener must accept a null code.
		mListener.onTaskEnd(OnTaskEndListener.Task.PairDevice, result);
	}

}
