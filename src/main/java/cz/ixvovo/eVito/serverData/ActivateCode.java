/*
 * Sends an email address and activation key as a form POST to the registration service on a
 * background thread. It reads an integer result from the JSON reply and hands it to the listener
 * on the UI thread. Any network, HTTP or parse failure, or a reply whose result is missing or
 * null, becomes -999.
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
 * Tasks: activates user with entered code on server, returns response
 */
public class ActivateCode extends AsyncTask<String, Void, Integer> {
    /**
     * Receives the outcome in onPostExecute; it must not be null, because it is called there
     * without a check.
     */
    private OnTaskEndListener mListener;

    public ActivateCode(OnTaskEndListener listener)
    {
        this.mListener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);

        String url = eVitoApp.getAppContext().getString(R.string.targetServer) +"/IPhoneServices/Registration.aspx";

        nameValuePairs.add(new BasicNameValuePair("procedure", "RegistrationActivation"));
        // params[0] is the email and params[1] the activation key; fewer than two params throws
        // here, before the try block, so the task fails instead of returning -999.
        nameValuePairs.add(new BasicNameValuePair("email", params[0]));
        nameValuePairs.add(new BasicNameValuePair("system", "android"));
        nameValuePairs.add(new BasicNameValuePair("activation_key", params[1]));

        HttpPost request = new HttpPost(url);

        ResponseHandler<String> handler = new BasicResponseHandler();
        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // BasicResponseHandler throws for status codes of 300 and above, which lands in the
            // catch blocks below and yields -999.
            String result = httpclient.execute(request, handler);

            JSONObject obj = new JSONObject(result);
            if(!obj.isNull("result")){
                return obj.getInt("result");
            }else{
                return -999;
            }

        } catch (ClientProtocolException e) {
            return -999;
        } catch (IOException e) {
            return -999;
        }catch (Exception ex)
        {
            return -999;
        } finally {
            // Runs after every return, including the -999 ones, so this client's connections are
            // shut down each time.
            httpclient.getConnectionManager().shutdown();
        }

    }

    @Override
    public void onPostExecute(Integer result)
    {
        mListener.onTaskEnd(OnTaskEndListener.Task.ActivateCode, result);
    }
}
