/*
 * Exports the stored notes. NoteMeta's data is written to eVito/eVito.log on external storage when
 * that storage is mounted, then posted as JSON to the server on an AsyncTask. A reply whose result
 * is 0 clears the stored data and records a success note; other replies and some failures record a
 * failure note. The file write runs on the calling thread, while the upload runs in the background
 * afterwards.
 */
package cz.ixvovo.eVito.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.google.gson.stream.JsonWriter;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {
	
	/**
	 * Sent as securityGuid in every upload body.
	 */
	private final static String SECURITY_GUID = "YOUR_SECURITY_GUID";
	
	public static void sendLog()
	{
		// Read once, so the file and the upload carry the same snapshot.
		final String data = NoteMeta.getAllDataToSend();
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	
	    	File SDCardRoot =  Environment.getExternalStorageDirectory();
	    	// The folder sits directly under the external storage root; if mkdir fails, FileWriter
	    	// throws, the IOException is caught and no file is written.
	    	File logDir = new File (SDCardRoot.getAbsolutePath() + File.separator + "eVito");
	    	
	    	if (!logDir.isDirectory())
	    		logDir.mkdir();
	    	
	    	File file = new File(logDir, "eVito.log");
	    	try {
				// FileWriter without append replaces any earlier log.
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				out.write(data);
				out.close();
			} catch (IOException e) {
			}

	    }
		// The upload runs even when storage was not mounted and no file was written.
		new AsyncTask<Void, Void, Void>() {
	        
			
	        protected Void doInBackground(Void... params) {
	        	try
	        	{
	        	HttpClient httpclient = Utils.getNewHttpClient(null);
	        	String url = eVitoApp.getAppContext().getString(R.string.targetServerAnt) + "/download.ashx?procedure=UploadLogFile";
	        	String responseTxt = null;
	        	
	        	StringWriter wr = new StringWriter();
	            JsonWriter writer = new JsonWriter(wr);
	            
	            	
	            // Package info supplies versionName; a NameNotFoundException leads to a failure
	            // note.
	            PackageInfo info = eVitoApp.getAppContext().getPackageManager().getPackageInfo(eVitoApp.getAppContext().getPackageName(), 0);
	            
	            writer.beginObject();
	            writer.name("securityGuid").value(SECURITY_GUID);
	            writer.name("serviceName").value("Android");

	            writer.name("instanceId").value(Installation.id());
	            
	            writer.name("serviceVesion").value(info.versionName);
	            
	  			
	  			writer.name("fileContent").value(data);
	  			
	  			writer.name("computerName").value(Build.DEVICE);
	  			
	  			
	  			writer.endObject();
	  			writer.close();
	  			
	  			HttpPost httppost = new HttpPost(url);

	  		    // Create a response handler
	  		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	  		    
	  		  
	  			// The body is the finished JSON object text, encoded as UTF-8.
	  			httppost.setEntity(new StringEntity(wr.toString(), "UTF-8"));
	  			
	  			// Execute HTTP Post Request
	  		    responseTxt = httpclient.execute(httppost, responseHandler);
	            // BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
	            // for a status of 300 or more, so such replies only print a trace.
	            JSONObject jSon = new JSONObject(responseTxt);
				if(jSon.isNull("result"))
				{
					NotificationCenter.INSTANCE.addNotification(Note.NoteType.LogFileFailedSend);
				}
				else
				{
					// Data is cleared before the success note is added, so that note is not
					// deleted with the rest.
					if(jSon.getInt("result") == 0) //0 = vsechno je ok
					{
						NoteMeta.deleteAllData();
						NotificationCenter.INSTANCE.addNotification(Note.NoteType.LogFileSuccesfullSend);
					}
					else
						NotificationCenter.INSTANCE.addNotification(Note.NoteType.LogFileFailedSend);
				}	        
	            

	  			
	  			
	        	}
	        	catch(JSONException | PackageManager.NameNotFoundException e)
	        	{
	        		NotificationCenter.INSTANCE.addNotification(Note.NoteType.LogFileFailedSend);
	        	} catch (UnsupportedEncodingException e) {
					// Encoding, protocol and I/O errors add no note; only JSON and package lookup
					// failures do.
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
			}
	        	return null;
	        }
	    }.execute();
	}
}
