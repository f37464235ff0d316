/*
 * Creates an account from an email address on a background thread: doInBackground posts a form
 * with procedure RegistrationEmail, the email and the system name, then reads the integer "result"
 * from the JSON reply. onPostExecute hands that code to the listener under Task.Register on the UI
 * thread.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.Utils;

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
 * Class for registration new user. Creates account on server
 *
 */
public class Register extends AsyncTask<String, Void, Integer>
{
	private OnTaskEndListener mListener;
	
	/**
	 * As an AsyncTask, each instance can be executed once, so a new Register is needed for every
	 * attempt.
	 */
	public Register(OnTaskEndListener listener)
	{
		super();
		mListener = listener;
	}
	
	/**
	 * params[0] is the email. Any failure, including a reply without "result", maps to -999, and
	 * the finally block still shuts the connection manager down after those returns.
	 */
	@Override
	protected Integer doInBackground(String... params) 
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);

		 // server destination
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/Registration.aspx";

		// datapairs      
		nameValuePairs.add(new BasicNameValuePair("procedure", "RegistrationEmail"));    
		nameValuePairs.add(new BasicNameValuePair("email", params[0]));
		nameValuePairs.add(new BasicNameValuePair("system", "android"));

		HttpPost request = new HttpPost(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try 
		{
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			String response = httpclient.execute(request, responseHandler);
			JSONObject json = new JSONObject(response);
			if (!json.isNull("result"))
			{
				return json.getInt("result");
			}
			else 
				return -999;
		}
		catch (ClientProtocolException e) 
		{
			return -999;
		}
		catch (IOException e) 
		{
			return -999;
		}
		catch (Exception e) 
		{
			return -999;
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	@Override
	public void onPostExecute(Integer result)
	{
		// Runs on the UI thread after doInBackground returns, with -999 standing for every
		// failure.
		mListener.onTaskEnd(OnTaskEndListener.Task.Register, result);
	}

}
