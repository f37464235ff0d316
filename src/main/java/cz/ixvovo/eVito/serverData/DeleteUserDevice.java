/*
 * Asks the ANT server to unpair one device from a user by POSTing a JSON body with the user id,
 * the device id and the session token. It then passes the integer result from the reply to the
 * listener. Caught failures, and replies without a result, reach the listener as null instead of a
 * number, so listeners must handle null.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.OnTaskEndListener;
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
 * Tasks: sends json to server who has unpaired device (delete on server side)
 * Parameters: userId, deviceId- id of device on server
 */
public class DeleteUserDevice extends AsyncTask<Integer, Void, Integer> {
    private OnTaskEndListener mListener;

    public DeleteUserDevice(OnTaskEndListener listener)
    {
        this.mListener = listener;
    }
    @Override
    protected Integer doInBackground(Integer... params) {
        // No form list is passed here, because the data goes in a raw JSON body instead.
        HttpClient httpclient = Utils.getNewHttpClient(null);
        String url = eVitoApp.getAppContext().getString(R.string.targetServerAnt) +"/download.ashx?procedure=UnpairDevice";
        JSONObject jo = new JSONObject();
        try {
            jo.put("UzivatelID", params[0]);
            jo.put("ZarizeniID", params[1]);

            Gson gson = new Gson();
            // Gson turns the token into JSON text, and that text is stored as the string value of
            // HashToken inside the body.
            jo.put("HashToken", gson.toJson(Utils.getToken()));

            HttpPost request = new HttpPost(url);
            ResponseHandler<String> handler = new BasicResponseHandler();

            // StringEntity sends the JSON with its default text content type; no JSON content type
            // is set on the request.
            request.setEntity(new StringEntity(jo.toString()));

            String result = httpclient.execute(request, handler);
            JSONObject obj = new JSONObject(result);
            if(!obj.isNull("result")) {
                return obj.getInt("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // Reached after any caught exception, or when result is missing or null.
        return null;
    }

    @Override
    public void onPostExecute(Integer result)
    {
        mListener.onTaskEnd(OnTaskEndListener.Task.DeleteUserDevice, result);
    }
}
