/*
 * Tells the server to drop the push token registered for a user. It sends the user id, token,
 * installation id and app version as query parameters of a POST with no body. It runs in the
 * background and reports nothing back, and every failure inside the try block is swallowed.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.Utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Delete token attached to userID of logged in user on server
 * 
 * parameters: userID, token
 *
 */
public class DeleteUserToken extends AsyncTask<Object, Void, Void>{

	@Override
	protected Void doInBackground(Object... params) {
		HttpClient httpclient =  Utils.getNewHttpClient(null);
		
		// params[0] goes through %d, so it must be an Integer or Long. Anything else makes
		// String.format throw here, before the try block, so that error is not swallowed.
		HttpPost request = new HttpPost(eVitoApp.getAppContext().getString(R.string.targetServer) +
				String.format("/IPhoneServices/AndroidDataSharing.aspx?procedure=%s&user_id=%d&token=%s&imei=%s&version=%s", 
						"DeleteAndroidToken2", params[0], params[1], Installation.id(), Utils.getAppVersion()));
		
		ResponseHandler<String> handler = new BasicResponseHandler();		
		 try {						
			 httpclient.execute(request, handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 catch (Exception ex)
		{
		}
		 finally {
			 httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

}
