/*
 * Posts the stored device token with the user ID, installation ID, app version and serialized
 * token to the server as query parameters, and returns the server's "result" through
 * resultSendToken. SendToken starts TokenTask, whose doInBackground calls sendRequestDeviceToken
 * off the UI thread and whose onPostExecute delivers the code on the UI thread.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

/**
 * Sends the stored device token for the current user in the background; subclasses get the outcome
 * by overriding resultSendToken.
 */
public class SendDeviceToken 
{
	public  void SendToken(){
		int userID = StaticSettings.getUserID();
		// Only a positive user ID starts a request; otherwise nothing is sent and resultSendToken
		// is never called.
		if (userID > 0)
		{
			new TokenTask().execute(userID);
		}
	}
	
	private  Integer performSendToken(Integer userID)
	{
		return sendRequestDeviceToken(userID);
	}
	private class TokenTask extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			return SendDeviceToken.this.performSendToken(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			SendDeviceToken.this.resultSendToken(result);
			
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Empty here; the code it receives is -999 unless the reply parsed and passed
	 * Utils.checkToken.
	 */
	protected  void resultSendToken(int result)
	{
		
	}
	
	// send the device token to the server
	private  int sendRequestDeviceToken(Integer userID)
	{
		// Stays -999 unless the reply passes Utils.checkToken and has an integer "result"; every
		// exception, including a failed parse, leaves it there.
		int operationResult = -999;
		
		try
		{
						
			String result = "";
		
						
			HttpClient httpclient = Utils.getNewHttpClient(null);
			
			
			// The values are inserted as given, with no URI encoding, and the token goes in as
			// Gson JSON text.
			String url = eVitoApp.getAppContext().getString(R.string.targetServer) + 
					String.format("/IPhoneServices/AndroidDataSharing.aspx?procedure=%s&user_id=%d&token=%s&imei=%s&version=%s&hashToken=%s",
					"SaveAndroidToken2",
					userID,
					StaticSettings.getDeviceToken(),
					Installation.id(),
					Utils.getAppVersion(),
					new Gson().toJson(Utils.getToken()));			
			
			HttpPost request = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
	
			try 
			{
				result = httpclient.execute(request, responseHandler);
			}
			catch (ClientProtocolException e) 
			{
				operationResult = -999;
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				operationResult = -999;
				e.printStackTrace();
			}
			catch (Exception e) 
			{	
				operationResult = -999;
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			
			
			
			// When the HTTP call failed, result is still the empty string, so this constructor
			// throws and the outer catch returns -999.
			JSONObject json = new JSONObject(result);
			
			if (Utils.checkToken(json))
				operationResult = json.getInt("result");
			
			
			
		}
		catch (Exception ex)
		{

		}
		
		return operationResult;
		
	}	
	

}
