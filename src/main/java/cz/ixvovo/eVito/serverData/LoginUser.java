/*
 * Logs a user in on a background thread: startLogIn hands the credentials to LoginTask, whose
 * doInBackground posts them through sendRequestLogIn and whose onPostExecute passes the result
 * code to resultLogIn on the UI thread. The email and secure-code hash travel in the query string
 * and the ciphered password in the body. On a positive result the returned user ID and token are
 * stored through StaticSettings and Utils.
 */
package cz.ixvovo.eVito.serverData;

import android.net.Uri;
import android.os.AsyncTask;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.supportStructures.UserLogInData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUser 
{
	public enum Operation
	{
		LogIn, Unknown
	}
	
	/**
	 * Each call starts a new LoginTask, since an AsyncTask instance can run only once.
	 */
	public void startLogIn(UserLogInData data)
	{
		new LoginTask().execute(data);
	}
	
	private Integer performLogIn(UserLogInData data)
	{
		return sendRequestLogIn(data);
	}

	private class LoginTask extends AsyncTask<UserLogInData, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(UserLogInData... params) 
		{
			return LoginUser.this.performLogIn(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			LoginUser.this.resultLogIn(result);
			
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Does nothing here; a subclass overrides it to receive the code, which stays -999 when the
	 * request or parsing throws before "result" is read.
	 */
	protected void resultLogIn(int result)
	{
		
	}
	

	// log the user in on the server
	private int sendRequestLogIn(UserLogInData data)
	{		
		int operationResult = -999;
		
		HttpClient httpclient = Utils.getNewHttpClient(null);
		
		// data k odeslani
		String cipherPass = data.getCipheredPass();
		
		// Only the email is URI-encoded; proVersion is formatted with %b from the constant true,
		// so it is always "true".
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + 
				String.format("/IPhoneServices/AndroidLogin.aspx?system=android2&email=%s&secKey=%s&proVersion=%b&imei=%s",
				Uri.encode(data.UserName),
				data.getSecureCodeHash(),
				true,
				Installation.id());
		
		HttpPost request = new HttpPost(url);
		
		StringEntity se = null;
		try {
			se = new StringEntity(cipherPass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		se.setContentType("text/xml");  
		request.setEntity(se);
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try 
		{
			String response = httpclient.execute(request, responseHandler);
			JSONObject json = new JSONObject(response);
			int userID;
			if (json.isNull("userID"))
				userID = -1;
			else
				userID = json.getInt("userID");
			
			// Read before the token array, so if "hashToken" is missing the server's code is still
			// returned but nothing is saved.
			operationResult = json.getInt("result");
			
			// Each element must be an Integer; byteValue keeps the low eight bits, so 200 becomes
			// -56, and ISO-8859-1 maps every byte back to one char, so it returns as char 200.
			JSONArray bytes = json.getJSONArray("hashToken");
			byte[] hashToken = new byte[bytes.length()];
			for (int i=0; i<bytes.length(); i++)
			{
				hashToken[i] = ((Integer)bytes.get(i)).byteValue();
			}
			
			if (operationResult > 0)
			{
				StaticSettings.setUserID(userID);
				Utils.saveToken(new String(hashToken, "ISO-8859-1"));
			}
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{	
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		
		return operationResult;
	}
}
