/*
 * Syncs device measurements with the server. Each run refreshes the measurement-circumstance list
 * at most once per calendar day and resends the locally kept glucometer, pedometer, tonometer and
 * weight records through Utils.sendAntMeasurement. It then downloads a gzip-compressed JSON batch
 * of measurements changed since the last stored sync date and inserts them through the provider
 * Meta classes. Each download that completes stores its time in StaticSettings, and the next run
 * reads that value to decide what to request. The HTTP helpers return 0 or a Utils error code, and
 * onPerformSync ignores these codes.
 */
package cz.ixvovo.eVito.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.ant.smartData.HandlerConnector;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceData;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdpAntDevice extends AbstractThreadedSyncAdapter {

	/**
	 * Settings key for the GMT string of calendarEnd from the last completed measurement download;
	 * the next request sends it as date_synchronization.
	 */
	public static final String LAST_SYNC_DATE_KEY = "lastSyncDateKey";
	/**
	 * Settings key for the GMT time of the last completed circumstance-list download, used by the
	 * once-a-day check.
	 */
	public static final String LAST_SYNC_OKOLNOSTI_DATE_KEY = "lastSyncOkolnostiDateKey";

	public SyncAdpAntDevice(Context context, boolean autoInitialize) {
		super(context, autoInitialize);		
	}

	/**
	 * The steps run in a fixed order. Each HTTP step turns its own failures into a return code, so
	 * a failed circumstance download does not stop the measurement download.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		HandlerConnector.INSTANCE.sendData(null, false);
		
		// nezbytne jenou za den stahnout ciselnik okolnosti mereni
		GregorianCalendar lastSyncDate = new GregorianCalendar();
		String date = StaticSettings.getStringValue(LAST_SYNC_OKOLNOSTI_DATE_KEY);       
		// A null result from getTimeFromString skips the date comparison below and forces the
		// download.
		lastSyncDate = Utils.getTimeFromString (lastSyncDate, date);
		GregorianCalendar now = new GregorianCalendar();
		// Example: last sync on day 100 and now day 101 of the same year triggers the download; a
		// last sync in the previous year triggers it through the year test; the same day does not.
		if (lastSyncDate == null || lastSyncDate.get(Calendar.YEAR) < now.get(Calendar.YEAR)
				|| lastSyncDate.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
			getOkolnosti();
		}
		
		// pokusit se smazat data, ktera nebyla smazana
		processNotDeletedData();

		// potom stahnout data
		date = StaticSettings.getStringValue(LAST_SYNC_DATE_KEY);       
		// A fresh calendar is built because lastSyncDate may have been replaced by null above.
		lastSyncDate = new GregorianCalendar();
		lastSyncDate = Utils.getTimeFromString (lastSyncDate, date);
		getData (lastSyncDate);
	}	

	/**
	 * Collects records from all four measurement providers into a single batch, built with the
	 * false flag, and sends it in one call.
	 */
	private void processNotDeletedData() {
		ArrayList<ChangeAntDeviceData> data = new ArrayList<ChangeAntDeviceData>();
		GlukoMeta.GlukoData[] glDatas = GlukoMeta.getAllData(getContext().getContentResolver(), true);
		PedoMeta.PedoData[] pedoDatas = PedoMeta.getAllData(getContext().getContentResolver(), true);
		TonoMeta.TonoData[] tonoDatas = TonoMeta.getAllData(getContext().getContentResolver(), true);
		WeightMeta.WeightData[] weightDatas = WeightMeta.getAllData(getContext().getContentResolver(), true);
		
		for(GlukoMeta.GlukoData dat : glDatas) {
			// Glucose rows send the server id of their circumstance, so dat.okolnost must not be
			// null; the other types send -1 in that slot.
			data.add(new ChangeAntDeviceData(dat.id, dat.serverId, dat.type, false, dat.okolnost.serverId));
		}
		for(PedoMeta.PedoData dat : pedoDatas) {
			data.add(new ChangeAntDeviceData(dat.id, dat.serverId, dat.type, false, -1));
		}
		for(TonoMeta.TonoData dat : tonoDatas) {
			data.add(new ChangeAntDeviceData(dat.id, dat.serverId, dat.type, false, -1));
		}
		for(WeightMeta.WeightData dat : weightDatas) {
			data.add(new ChangeAntDeviceData(dat.id, dat.serverId, dat.type, false, -1));
		}
		
		// With no rows, no request is sent.
		if (data.size() > 0)
			Utils.sendAntMeasurement(data.toArray(new ChangeAntDeviceData [data.size()]));
	}
	
	/**
	 * Returns 0 on success or a Utils error code. The stored date changes only when the request
	 * and deserializeOkolnost both return without throwing.
	 */
	private int getOkolnosti () {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);            
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";

		nameValuePairs.add(new BasicNameValuePair("procedure", "CiselnikOkolnostiMereni"));
		HttpPost request = new HttpPost(url);            
		ResponseHandler<String> responseHandler = new BasicResponseHandler(); 

		try {
			// The pairs are encoded into the body at this point, so every pair must be added
			// before setEntity.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// BasicResponseHandler returns the body as a String and throws HttpResponseException,
			// a ClientProtocolException, for status codes of 300 and above, which maps to
			// CLIENT_PROTOCOL_EXCEPTION.
			String response = httpclient.execute(request, responseHandler);			
			deserializeOkolnost(response);
			StaticSettings.setStringValue(LAST_SYNC_OKOLNOSTI_DATE_KEY, new GregorianCalendar().getTime().toGMTString());  
		} catch (ClientProtocolException e) {        	
			return Utils.CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {        	
			return Utils.IO_EXCEPTION;
		} catch (Exception e) {        	
			return Utils.EXCEPTION;
		} finally {
			// Each call builds its own client, so its connection manager is shut down on every
			// path.
			httpclient.getConnectionManager().shutdown();
		}
		return 0;
	}

	/**
	 * Each array element needs ID, Nazev, Popis and Smazat. A missing key throws JSONException,
	 * which is caught here and stops at that element, and elements inserted before it stay stored.
	 */
	private void deserializeOkolnost(String response) {
		JSONArray jsonRoot;
		try {
			jsonRoot = new JSONArray(response);
			for (int i = 0; i < jsonRoot.length(); ++i ){     
				JSONObject jsonItem = jsonRoot.getJSONObject(i);
				
				OkolnostMereniMeta.OkolnostMereni okolnost = new OkolnostMereniMeta.OkolnostMereni();
				okolnost.serverId = jsonItem.getInt("ID");
				okolnost.nazev = jsonItem.getString("Nazev");
				okolnost.popis = jsonItem.getString("Popis");
				okolnost.smazat = jsonItem.getBoolean("Smazat");
				
				OkolnostMereniMeta.insertOkolnostMereni(okolnost, getContext().getContentResolver());
			}     
		} catch (JSONException e) {			
			e.printStackTrace();
		}  		
	}

	/**
	 * Requests measurements for the window from now minus Utils.month up to now, together with the
	 * last sync date. Returns 0 on success or a Utils error code.
	 */
	private int getData (GregorianCalendar lastSyncDate) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		GregorianCalendar calendarEnd = new GregorianCalendar();
		GregorianCalendar calendarStart = new GregorianCalendar();
		calendarStart.setTimeInMillis (calendarStart.getTimeInMillis() - Utils.month);
		// With no stored date, the sync date becomes the window start, so the first run asks for
		// every change inside the month window.
		if (lastSyncDate == null) {
			lastSyncDate = new GregorianCalendar();
			lastSyncDate.setTimeInMillis(calendarStart.getTimeInMillis());
		}
		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);            
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";

		nameValuePairs.add(new BasicNameValuePair("procedure", "GetMeasurementGzip2"));        			
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + StaticSettings.getUserID()));
		nameValuePairs.add(new BasicNameValuePair("date_start", calendarStart.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_end", calendarEnd.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_synchronization", lastSyncDate.getTime().toGMTString()));

    	HttpPost request = new HttpPost(url);            

    	request.addHeader("Accept-Encoding", "gzip");
        try {        	
        	request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        	HttpResponse response = httpclient.execute(request);        	
        	
			Log.e(null, "deseralize");
        	// The body is wrapped in GZIPInputStream whatever the response headers say, so the
        	// server must answer in gzip or an IOException results.
        	deserializeData(new GZIPInputStream(response.getEntity().getContent()));
        	
        	// calendarEnd is taken before the request is sent, so the next date_synchronization
        	// reaches back to when this download began.
        	StaticSettings.setStringValue(LAST_SYNC_DATE_KEY, calendarEnd.getTime().toGMTString());        	
		} catch (ClientProtocolException e) {        	
			return Utils.CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {        	
			return Utils.IO_EXCEPTION;
		} catch (Exception e) {        	
			return Utils.EXCEPTION;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return 0;    
	}

	
	/**
	 * Converts date strings for GregorianCalendar fields of the parsed measurement classes into
	 * calendars.
	 */
	class DateDeserializer implements JsonDeserializer<GregorianCalendar> {

		@Override
		public GregorianCalendar deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			
			// Group 2 is the text inside Date( ) up to an optional +offset. Example:
			// "/Date(1300000000000+0100)/" becomes "1300000000000", and the offset is dropped.
			String JSONDateToMilliseconds = "\\/(Date\\((.*?)(\\+.*)?\\))\\/";
			
			Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
			String result=pattern.matcher(json.getAsJsonPrimitive().getAsString()).replaceAll( "$2");

			GregorianCalendar gc = new GregorianCalendar();
			// A remainder that is not a number throws NumberFormatException. It reaches getData's
			// catch of Exception, so the sync date is not stored.
			gc.setTimeInMillis(Long.valueOf(result)); 
			return gc;
		}

	}
	
	/**
	 * Streams the top-level object key by key and parses each array with Gson. The database is
	 * written only after the whole object has been read.
	 */
	private void deserializeData(InputStream response) throws IOException, JSONException {  
         JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
         Gson gson = new GsonBuilder().registerTypeAdapter(GregorianCalendar.class, 
        		 												new DateDeserializer()).create();
         JsonMeasurement.JsonGluko [] glukoData = null;
         JsonMeasurement.JsonTono [] tonoData = null;
         JsonMeasurement.JsonPedo [] pedoData = null;
         JsonMeasurement.JsonWeight [] weightData = null;
         JsonMeasurement.JsonInsuline [] insulinData = null;
         
     	String name=null;
         reader.beginObject();
         while (reader.hasNext()) {
            // name keeps the most recent key, so each array is matched with the key that came
            // before it.
            JsonToken tok = reader.peek();
            switch (tok) {
             case BEGIN_ARRAY:            	  
            	 // Any array key other than the four measurement keys is parsed as insulin
            	 // entries.
            	 if(name.equals("DataGlucometer")) {
            		 glukoData  = gson.fromJson(reader, JsonMeasurement.JsonGluko[].class);
            	 } else if (name.equals("DataTonometer")){
            		 tonoData  = gson.fromJson(reader, JsonMeasurement.JsonTono[].class);
            	 } else if (name.equals("DataPedometer")){
            		 pedoData  = gson.fromJson(reader, JsonMeasurement.JsonPedo[].class);
            	} else if (name.equals("DataWeight")){
           		 weightData  = gson.fromJson(reader, JsonMeasurement.JsonWeight[].class);
           	 } else {
           		 insulinData  = gson.fromJson(reader, JsonMeasurement.JsonInsuline[].class);
           	 }               	 
                break;
            case END_ARRAY:
                reader.endArray();
                 break;
            case NAME:
            	name = reader.nextName();
            	// When the result value fails checkTokenInt, parsing stops and nothing is
            	// inserted. Since this throws, getData keeps the old sync date.
            	if(name.equals("result")) {
            		int result = reader.nextInt();
            		if(!Utils.checkTokenInt(result)) {
            			reader.endObject();
            			reader.close();
                		throw new IOException("rejected result " + result);
            		}
                }
                break;
            // Scalar values of keys other than result are skipped here.
            default:
                reader.skipValue();
                break;
            }
         }
         reader.endObject();
         reader.close();       
		
         Log.e(null, "deseralize");
         
         // ulozit data do databaze
         GlukoMeta.insertGlukoData(glukoData, getContext().getContentResolver());
         // These inserts, together with the glucose insert above, run only after the whole stream
         // has parsed. A key that is absent from the response leaves its array null when it is
         // passed on.
         TonoMeta.insertTonoData(tonoData, getContext().getContentResolver());
         PedoMeta.insertPedoData(pedoData, getContext().getContentResolver());
         WeightMeta.insertWeightData(weightData, getContext().getContentResolver());
         // insuliny tahat asi nemusime
	}	
}
