/*
 * Fetches the user's age, weight, height, activity factor and sex from the server using the user
 * ID and serialized token. Each value it read is written into ApplicationSettings, and the maximum
 * heart rate is then derived from age and sex. Every path returns 1, so the result says nothing
 * about success.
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

public class UserPersonalData
{

	// load the user's personal data from the server
	public static int getUserData(Integer userID)
	{	
		// -1 marks a value as not received, and such a value is not written to settings.
		float weight = -1;
		float height = -1;
		int sex = -1;
		int activityFactor = -1;
		int age = -1;
		try
		{
			String result = "";
	
			HttpClient httpclient = Utils.getNewHttpClient(null);
						
			String url = eVitoApp.getAppContext().getString(R.string.targetServer) + 
					String.format("/IPhoneServices/AndroidDataSharing.aspx?procedure=%s&user_id=%d&hashToken=%s",
					"GetUserData2",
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
	
			// A failed HTTP call leaves result empty, so parsing throws and every field stays -1;
			// a missing key throws midway and keeps only the fields read before it.
			JSONObject json = new JSONObject(result);
			
			age = json.getInt("Age");
			weight = json.getInt("Weight");
			height = json.getInt("Height");
			activityFactor = json.getInt("ActivityFactor");
			sex = json.getInt("Sex");
			
			// The check runs after the fields are read, and a failed check returns before any of
			// them is stored.
			if (!Utils.checkToken(json)) return 1;
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The server weight is divided by 1000 as a float, so 75000 is stored as 75.0.
		if (weight != -1)
			ApplicationSettings.setUserWeight(weight/1000);
		
		if (height != -1)
			ApplicationSettings.setUserHeight(height);
		
		if (age != -1)
			ApplicationSettings.setUserAge(age);
		
		if (activityFactor != -1)
			ApplicationSettings.setUserActivityIndex(activityFactor);
		
		// Sex is read after Age, so a known sex implies a known age; with age 40, sex 2 gives 209
		// - 36 = 173 and sex 1 gives 214 - 32 = 182.
		if (sex != -1)
			ApplicationSettings.setUserSex(sex);
		
		// maximum heart rate estimated from age, by sex
		if (sex == 2)
			ApplicationSettings.setUserMaxTF((int)(209 - (0.9 * age)));
		else if (sex == 1)
			ApplicationSettings.setUserMaxTF((int)(214 - (0.8 * age)));
		return 1;
		
	}
}
