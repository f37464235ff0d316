/*
 * Fetches the user's display units from the server using the user ID and serialized token, maps
 * each received code onto the app's own values and stores it in ApplicationSettings. Every path
 * returns 1.
 */
package cz.ixvovo.eVito.serverData;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class UserUnits 
{
	// nacte jednotky uzivatele
	public  static int getUserData(Integer userID)
	{
		// -1 means not received, and such a unit is left unchanged in settings.
		int distanceUnit = -1; 
		int speedUnit = -1; 
		int caloriesUnit = -1; 
		int displaySpeed = -1; 
		int glucose = -1;
		
		try
		{
			String result = "";
	
			HttpClient httpclient = Utils.getNewHttpClient(null);
						
			String url = eVitoApp.getAppContext().getString(R.string.targetServer) + 
					String.format("/IPhoneServices/AndroidDataSharing.aspx?procedure=%s&user_id=%d&hashToken=%s",
					"GetUserUnits2",
					userID,
					new Gson().toJson(Utils.getToken()));			
	
			HttpPost request = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
	
			try 
			{
				result = httpclient.execute(request, responseHandler);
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
				
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
	
			// An empty result from a failed call makes this throw, so no unit is changed; a
			// missing key keeps only the units read before it.
			JSONObject json = new JSONObject(result);
			
			distanceUnit = json.getInt("Distance"); 
			speedUnit = json.getInt("Speed"); 
			caloriesUnit = json.getInt("Calories"); 
			displaySpeed = json.getInt("DisplaySpeed"); 
			glucose = json.getInt("Glucose");
			
			// A failed token check returns before any unit is stored, even though all five were
			// read.
			if (!Utils.checkToken(json)) return 1;
			
		}
		catch (Exception ex)
		{}
		
		// For distance, speed, calories and speed display, a server 0 becomes 2 and any other
		// value becomes 1, e.g. 0→2 and 1→1; glucose is reversed, so 0 becomes 1 and anything else
		// becomes 2.
		if (distanceUnit != -1)
			ApplicationSettings.setUserDistanceUnit(distanceUnit == 0 ? 2 : 1);
		
		if (speedUnit != -1)
			ApplicationSettings.setUserSpeedUnit(speedUnit == 0 ? 2 : 1);
		
		if (caloriesUnit != -1)
			ApplicationSettings.setUserCaloriesUnit(caloriesUnit == 0 ? 2 : 1);
		
		if (displaySpeed != -1)
			ApplicationSettings.setUserSpeedDisplay(displaySpeed == 0 ? 2 : 1);
		
		if (glucose != -1)
			ApplicationSettings.saveUserGlucoseUnit(glucose == 0 ? 1 : 2);

		
		return 1;
		
	}
}
