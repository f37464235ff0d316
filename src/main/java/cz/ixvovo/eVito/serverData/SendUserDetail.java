/*
 * Submits the account details for registration on a background thread: doInBackground builds a
 * query string from nine string parameters, sends the ciphered password from UserLogInData as a
 * text/xml body, and parses the integer "result" from the JSON reply. onPostExecute then hands
 * that code, or -999 on any failure, to the listener under Task.SendUserDetails on the UI thread.
 */
package cz.ixvovo.eVito.serverData;

import android.net.Uri;
import android.os.AsyncTask;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.supportStructures.UserLogInData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

/**
 * Register new account to the server.
 * 
 *
 */
public class SendUserDetail extends AsyncTask<String, Void, Integer>
{
	OnTaskEndListener mListener;
	
	public SendUserDetail(OnTaskEndListener listener)
	{
		super();
		mListener = listener;
	}
	
	/**
	 * params: 0 name, 1 surname, 2 email, 3 used with 2 for UserLogInData, 4 weight, 5 height, 6
	 * activation key, 7 sex, 8 birth date in millis. Only email, name and surname are URI-encoded.
	 */
	@Override
	protected Integer doInBackground(String... params) 
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);		
		
		// The calendar passes params[8] through unchanged, e.g. "1000" is sent as 1000, because
		// the UTC zone does not alter the millisecond value. A non-numeric params[8] throws
		// NumberFormatException here, outside the try block.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeZone(TimeZone.getTimeZone("UTC"));
		gc.setTimeInMillis(Long.valueOf(params[8]));		
		
		// Built from the email and params[3]; it supplies both the secKey hash in the URL and the
		// ciphered body.
		UserLogInData data = new UserLogInData(params[2], params[3]);
		
		// Weight, height, activation key and sex are inserted as given, so they must already be
		// URL-safe.
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) +
				"/IPhoneServices/Registration.aspx?" + 
				String.format("procedure=%s&email=%s&name=%s&surname=%s&weight=%s&height=%s&activation_key=%s&secKey=%s&sex=%s&date_of_birth=%s&system=%s", 
				"RegistrationAccount",
				Uri.encode(params[2]), //  email
				Uri.encode(params[0]), // jmeno
				Uri.encode(params[1]), // prijmeni
				params[4], // vaha
				params[5], // vyska
				params[6],  // kod proti zneuzivani z textu
				data.getSecureCodeHash(), // heslo
				params[7], // pohlavi
				"" +  gc.getTimeInMillis(), //date_of_birth
				"android" // system

				);
		
		HttpPost request = new HttpPost(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try 
		{
			StringEntity se = new StringEntity(data.getCipheredPass(), "UTF-8");
			se.setContentType("text/xml");  
			request.setEntity(se);
			
			String response = httpclient.execute(request, responseHandler);
			JSONObject json = new JSONObject(response);
			// A reply without "result" gives -999, the same code as a network or parse failure.
			if (!json.isNull("result"))
			{
				return  json.getInt("result");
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
		mListener.onTaskEnd(OnTaskEndListener.Task.SendUserDetails, result);
	}
	
}
