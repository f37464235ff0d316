/*
 * Uploads every measure not yet marked synced to the server as XML, grouped by device type and by
 * device serial number. sendDataAsync sorts the measures into four TreeMaps. sendNext,
 * sendNextDevice and sendNextPage then walk those maps as a state machine kept in actualType,
 * actualSerialNo, actualPage and totalPages. Each serial's list is cut into pages of up to
 * MAX_MEASURE measures, built into XML by the type's prepare method and posted by getHttpResponse.
 * Handling one reply directly starts the next page, serial or type, so the calls nest and the
 * whole upload runs inside the sendDataAsync call until HandlerConnector.INSTANCE.onTaskEnd
 * receives the result.
 */
package cz.ixvovo.eVito.ant.smartData;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

public class SendAntData 
{
	/**
	 * getHttpResponse returns EXCEPTION when the request throws and 0 otherwise.
	 */
	public static final int CLIENT_PROTOCOL_EXCEPTION = -3;
    public static final int IO_EXCEPTION = -2;
    public static final int EXCEPTION = -1;
    
    /**
     * Outcome of an upload, handed to HandlerConnector.INSTANCE.onTaskEnd when sending ends.
     */
    public static enum HandlerConnectorResult {
        HandlerConnectorCanceled,
        HandlerConnectorResultTimeout,          //failed to connect to server (timeout)
        HandlerConnectorResultServerError,      //server error
        HandlerConnectorResultOtherError,       //other error
        HandlerConnectorResultUserError,        //user not found or not unique
        HandlerConnectorResultOk,               //all went fine, data were saved
        HandlerConnectorResultDataConnectionError,
        HandlerConnectorResultFormatError,      
    }
    
	/**
	 * Whole pending list of the serial being sent, not only the current page; updateSyncStatus
	 * marks this entire list.
	 */
	List<SmartLabDataOneMeasure> actualData;
    /**
     * Pending measures keyed by serial number. TreeMap makes firstKey pick serials in ascending
     * string order, and a serial's entry is removed once the reply to its last page is handled.
     */
    TreeMap<String, List<SmartLabDataOneMeasure>> glucoseArray;
    TreeMap<String, List<SmartLabDataOneMeasure>> pedometerArray;
    TreeMap<String, List<SmartLabDataOneMeasure>> bloodPressureArray;
    TreeMap<String, List<SmartLabDataOneMeasure>> weightArray;
    
    /**
     * Device type being sent; 0 means no type has started, which makes sendNext begin with
     * pedometer.
     */
    private int actualType;
    private int totalDataCount;
    
    public interface TaskEndListener
    {
    	public void onTaskEnd(HandlerConnectorResult result);
    }
    
    /**
     * Overwritten as replies arrive. The value left after the last serial, or set by a request
     * that threw, is the one passed to the completion handler.
     */
    HandlerConnectorResult sendingResult = HandlerConnectorResult.HandlerConnectorResultOk;
    /**
     * Zero-based index of the page being sent for actualSerialNo.
     */
    private int actualPage;
    private int totalPages;
    /**
     * Becomes true once any non-final page's reply lacks "OK", and blocks the Ok result on the
     * serial's last page.
     */
    private boolean pageRejected;
    /**
     * Serial whose list is in actualData; sendNextDevice(false) removes it from its map to move
     * on.
     */
    private String actualSerialNo;
    
    /**
     * Page size: a serial with more measures than this is split over several requests.
     */
    private static final int MAX_MEASURE = 1000;
    
	/**
	 * Always acts on the current serial's full list.
	 */
	void updateSyncStatus(boolean syncStatus) 
	{
		SmartLabDataOneMeasure.updateSyncStatus(syncStatus, actualData);
	}
    
    /**
     * Formats R.string.xml_main with the record count, device type, app version, measure records,
     * the token serialised by Gson as a byte-array JSON, installation id, current page and total
     * pages. With an empty list no request is made, so no next page or serial is started.
     */
    void sendBloodPressure(List<SmartLabDataOneMeasure> data)
    {
    	if (data.size() > 0)
    	{	   
    		int dataCount = data.size();
    		String dataXML = prepareXMLBloodPressureData(data);
    		
	         String xml = String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_main),dataCount,
	        		SmartLabData.SmartLabDeviceTypeBloodPresure ,Utils.getAppVersion(),dataXML,new Gson().toJson(Utils.getToken(), byte[].class),
	        		Installation.id(),this.actualPage,this.totalPages);
	        
	        try 
	    	{
	        	getHttpResponse(xml,SmartLabData.SmartLabDeviceTypeBloodPresure);
			} 
	    	catch (UnsupportedEncodingException e1) 
	    	{
				// An encoding failure is only printed; the chain of sends stops here without
				// calling the completion handler.
				e1.printStackTrace();
			}
	        
	    }
    }
    
    /**
     * Same request layout as sendBloodPressure with the weight scale type; here any exception is
     * caught and printed.
     */
    void sendWeight(List<SmartLabDataOneMeasure> data)
    {
    	if (data.size() > 0)
    	{
    		int dataCount = data.size();    		   		
    		String dataXML = prepareXMLWeightData(data);
	        
    		String xml = String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_main),dataCount,
	        		SmartLabData.SmartLabDeviceTypeWeightScale ,Utils.getAppVersion(),dataXML,new Gson().toJson(Utils.getToken(), byte[].class),
	        		Installation.id(),this.actualPage,this.totalPages);
	        try 
	    	{
	        	getHttpResponse(xml,SmartLabData.SmartLabDeviceTypeWeightScale);
			} 
	    	catch (Exception e) 
	    	{
				e.printStackTrace();
			}
	    }
    }
    
    /**
     * Same request layout with the glucose type.
     */
    void sendGlucose(List<SmartLabDataOneMeasure> data)
    {
    	if (data.size() > 0)
    	{
    		int dataCount = data.size();    		   		
    		String dataXML = prepareXMLGlucoseData(data);
	        
    		String xml = String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_main),dataCount,
	        		SmartLabData.SmartLabDeviceTypeGlucose ,Utils.getAppVersion(),dataXML,new Gson().toJson(Utils.getToken(), byte[].class),
	        		Installation.id(),this.actualPage,this.totalPages);
	        
	        try 
	    	{
	        	getHttpResponse(xml,SmartLabData.SmartLabDeviceTypeGlucose);
			} 
	    	catch (UnsupportedEncodingException e) 
	    	{
				e.printStackTrace();
			}
	    }
    }
    
   
    
    /**
     * Same request layout with the pedometer type.
     */
    void sendPedometer(List<SmartLabDataOneMeasure> data)
    {
    	if (data.size() > 0)
    	{
    		int dataCount = data.size();    		   		
    		String dataXML = prepareXMLPedometerData(data);
    		
    		String xml = String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_main),dataCount,
	        		SmartLabData.SmartLabDeviceTypePedometer ,Utils.getAppVersion(),dataXML,new Gson().toJson(Utils.getToken(), byte[].class),
	        		Installation.id(),this.actualPage,this.totalPages);
        
	        try 
	    	{
	        	
	        	getHttpResponse(xml, SmartLabData.SmartLabDeviceTypePedometer);
			} 
	    	catch (UnsupportedEncodingException e) 
	    	{
				e.printStackTrace();
			}
	    }
    }
    /**
     * Concatenates one xml_pressure record per measure. Each measure must be a
     * SmartLabBloodPressureDataOneMeasure or the cast throws ClassCastException; serialNo fills
     * two format slots.
     */
    String prepareXMLBloodPressureData(List<SmartLabDataOneMeasure> data)
    {
    	String xml = "";
    	for (SmartLabDataOneMeasure oneM : data)
   		{   
    		SmartLabBloodPressureDataOneMeasure oneMeasure = (SmartLabBloodPressureDataOneMeasure) oneM;
    		
    		xml = xml.concat(String.format(Locale.US, 
    				eVitoApp.getAppContext().getString(R.string.xml_pressure),oneMeasure.systolicPressure,oneMeasure.diastolicPressure
    				,oneMeasure.pulseRate, oneMeasure.timeStampInteger,oneMeasure.serialNo, oneMeasure.serialNo, oneMeasure.user_Profile_Index));    		
    	}
    	
    	return xml;
    }
    
    
    /**
     * One xml_scale record per measure, cast to SmartLabWeightScaleDataUserSpecific; serialNo
     * fills two slots and a literal 0 sits between userProfile and age.
     */
    String prepareXMLWeightData(List<SmartLabDataOneMeasure> data)
    {
    	String xml = "";
    	for (SmartLabDataOneMeasure oneM : data)
   		{   
    		SmartLabWeightScaleDataUserSpecific oneMeasure = (SmartLabWeightScaleDataUserSpecific) oneM;
    		xml = xml.concat(String.format(Locale.US, 
    				eVitoApp.getAppContext().getString(R.string.xml_scale),oneMeasure.weight
    				,oneMeasure.hydration,oneMeasure.bodyFat,oneMeasure.boneMass,oneMeasure.muscleMass,oneMeasure.activeMetabolic,
    				oneMeasure.basalMetabolic,oneMeasure.timeStampInteger,oneMeasure.serialNo,oneMeasure.serialNo,
    				oneMeasure.userProfile,0,oneMeasure.age,oneMeasure.height,oneMeasure.metaKoef,oneMeasure.sex));    		
    	}
    	return xml;
    }
    
    /**
     * Builds the pedometer XML, one record per minute of steps.
     * @param data
     * @return
     */
    String prepareXMLPedometerData(List<SmartLabDataOneMeasure> data)
    {
    	String xml = "";
    	for (SmartLabDataOneMeasure oneM : data)
   		{   
    		double mets = 0;
    		double MET = 0;
    		double CALORIES = 0;
    		SmartLabPedometerStepsPerMinute oneMeasure = (SmartLabPedometerStepsPerMinute) oneM;
    		
    		// activity intensity in METs by steps per minute, below 30 steps it stays 0
    		if (oneMeasure.steps >= 250)
    		{
    			mets = 7;
    		}
    		else if (oneMeasure.steps >= 210)
    		{
    			mets = 6;
    		}
    		else if (oneMeasure.steps >= 180)
    		{
    			mets = 5;
    		}
    		else if (oneMeasure.steps >= 150)
    		{
    			mets = 4.5;
    		}
    		else if (oneMeasure.steps >= 130)
    		{
    			mets = 3.3;
    		}
    		else if (oneMeasure.steps >= 110)
    		{
    			mets = 2.8;
    		}
    		else if (oneMeasure.steps >= 90)
    		{
    			mets = 2.4;
    		}
    		else if (oneMeasure.steps >= 70)
    		{
    			mets = 2.1;
    		}
    		else if (oneMeasure.steps >= 50)
    		{
    			mets = 1.5;
    		}
    		else if (oneMeasure.steps >= 30)
    		{
    			mets = 1.3;
    		}
    	
    		// Converts to a per-minute value, e.g. 100 steps falls in the ">= 90" band, so 2.4 /
    		// 60 = 0.04; 29 steps gives 0.
    		MET = mets/60;
    		// calories are not calculated, always sent as 0
    		
    		xml = xml.concat(String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_pedometer),oneMeasure.steps
    				,oneMeasure.timeStampInteger,MET, CALORIES,oneMeasure.serialNo));
    		
    	}
    	
    	return xml;
    }
    
    
    /**
     * Builds the glucose XML: a reading and a zeroed mean record for each measure.
     * @param data
     * @return
     */
    String prepareXMLGlucoseData(List<SmartLabDataOneMeasure> data)
    {
    	String xml = "";
    	for (SmartLabDataOneMeasure oneM : data)
   		{   
    		SmartLabGlucoseOneMeasure oneMeasure = (SmartLabGlucoseOneMeasure) oneM;
    		
    		// The reading record takes a literal 0 as its last argument; the mean record below
    		// repeats the timestamp and serial with zero values.
    		xml = xml.concat(String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_glucose),
    					oneMeasure.glucose, oneMeasure.timeStampInteger,oneMeasure.serialNo,0));    		
    		xml = xml.concat(String.format(Locale.US, eVitoApp.getAppContext().getString(R.string.xml_glucose_mean),0,
    					0, 0,oneMeasure.timeStampInteger,oneMeasure.serialNo,0));
    		
    		
    	}
    	
    	return xml;
    }
    
    
    /**
     * Entry point: resets the paging state, groups unsynced measures by type and serial, then
     * starts the chain that ends in the completion handler.
     */
    public void sendDataAsync() 
  	{
       // Posts a DownloadToServer note before any grouping or sending.
       NotificationCenter.INSTANCE.addNotification(Note.NoteType.DownloadToServer);
       
       // Fresh maps on every call, so measures from a previous run are not sent twice.
       glucoseArray = new TreeMap<String, List<SmartLabDataOneMeasure>>();
       pedometerArray = new TreeMap<String, List<SmartLabDataOneMeasure>>();
       bloodPressureArray = new TreeMap<String, List<SmartLabDataOneMeasure>>();
       weightArray= new TreeMap<String, List<SmartLabDataOneMeasure>>();
       
       // actualType 0 makes sendNext start with pedometer; page state is cleared in case an
       // earlier run stopped mid-serial.
       this.actualType = 0;
       this.actualPage = 0;
       this.pageRejected = false;
       List<SmartLabDataOneMeasure> temp = SmartLabDataOneMeasure.getNotSynced();
       for (SmartLabDataOneMeasure measure : temp)
       {
	       // Skips null measures and null serials, since TreeMap with natural ordering throws
	       // NullPointerException on a null key.
	       if (measure != null && measure.serialNo != null)
	       {
	       	   switch (measure.deviceType)
	       	   {
	       	   
					// The literal type 19 is grouped with glucose; 20 and 21 below likewise join
					// weight and blood pressure.
					case 19:
					case SmartLabData.SmartLabDeviceTypeGlucose:
					   if (glucoseArray.get(measure.serialNo) == null)
					   {
						   glucoseArray.put(measure.serialNo, new ArrayList<SmartLabDataOneMeasure>());
					   }
					   
					   glucoseArray.get(measure.serialNo).add(measure);
					   break;
	
					case SmartLabData.SmartLabDeviceTypePedometer:
						if (pedometerArray.get(measure.serialNo) == null)
						{
							   pedometerArray.put(measure.serialNo, new ArrayList<SmartLabDataOneMeasure>());
						   }
						   
						   pedometerArray.get(measure.serialNo).add(measure);
						break;
						
					case SmartLabData.SmartLabDeviceTypeBloodPresure:
					case 21:
					   if (bloodPressureArray.get(measure.serialNo) == null)
					   {
						   bloodPressureArray.put(measure.serialNo, new ArrayList<SmartLabDataOneMeasure>());
					   }
					   
					   bloodPressureArray.get(measure.serialNo).add(measure);
					   break;
					   
					case SmartLabData.SmartLabDeviceTypeWeightScale:
					case 20:
					   if (weightArray.get(measure.serialNo) == null)
					   {
						   weightArray.put(measure.serialNo, new ArrayList<SmartLabDataOneMeasure>());
					   }
					   
					   weightArray.get(measure.serialNo).add(measure);
					   break;
					
					// Measures of any other type are not sent and stay unsynced.
					default:
						break;
					
	       	   }
	       }
       }
       
       sendNext();
  	}
    
    // device types are sent in order: pedometer, glucose, weight, blood pressure
    private void sendNext()
    {
    	// Each case sets the following type and calls sendNextDevice(true), so switching type
    	// never removes a serial; after blood pressure the stored result is reported.
    	switch (this.actualType)
    	{
	    	case 0: 
	    		actualType = SmartLabData.SmartLabDeviceTypePedometer;
	    		sendNextDevice(true);
	    		break;
	    	case SmartLabData.SmartLabDeviceTypePedometer: 
	    		actualType = SmartLabData.SmartLabDeviceTypeGlucose;
	    		sendNextDevice(true);
	    		break;
	    	case 19: 
	    	case SmartLabData.SmartLabDeviceTypeGlucose: 
	    		actualType = SmartLabData.SmartLabDeviceTypeWeightScale;
	    		sendNextDevice(true);
	    		break;
	    	case 20:
	    	case SmartLabData.SmartLabDeviceTypeWeightScale: 
	    		actualType = SmartLabData.SmartLabDeviceTypeBloodPresure;
	    		sendNextDevice(true);
	    		break;
	    	case SmartLabData.SmartLabDeviceTypeBloodPresure:
	    	case 21: 
	    		this.handlerConnectordidFinishSendingWithResult(sendingResult);
	    		break;
    	}
    }
    
    private void sendNextDevice(boolean isFirst)
    {
    	// Picks the map for actualType; the literal types share maps with their named counterparts
    	// as in sendDataAsync.
    	TreeMap<String, List<SmartLabDataOneMeasure>> temp = null;
    	switch (this.actualType)
    	{
    		case SmartLabData.SmartLabDeviceTypePedometer: temp = pedometerArray; break;
    		case SmartLabData.SmartLabDeviceTypeGlucose: temp = glucoseArray; break;
    		case 19: temp = glucoseArray; break;
    		case 20: temp = weightArray; break;
    		case SmartLabData.SmartLabDeviceTypeWeightScale: temp = weightArray; break;
    		case SmartLabData.SmartLabDeviceTypeBloodPresure: temp = bloodPressureArray; break;
    		case 21: temp = bloodPressureArray; break;
    	}
    	
    	// Called with false after a serial's last page, dropping that finished serial before
    	// choosing the next.
    	if (!isFirst)
    	{
    		temp.remove(this.actualSerialNo);
    	}
    	// An empty map advances to the next type; consecutive types with no data are passed
    	// through recursively.
    	if ( temp.size() == 0 )
    	{
    		this.sendNext();
    	}
    	else
    	{    		
    		this.actualSerialNo = temp.firstKey();    		
    		this.actualData = temp.get(this.actualSerialNo);   
    		
    		//get total pages for send
    		this.totalDataCount = actualData.size();
    		
    		// Ceiling division: 2500 measures give 2 + 1 = 3 pages, 2000 give 2 + 0 = 2. Lists in
    		// the maps are never empty, so this is at least 1.
    		this.totalPages = this.totalDataCount/MAX_MEASURE + (this.totalDataCount % MAX_MEASURE > 0?1:0);    		
    		sendNextPage();
    	}
    }
    
    /**
     * Sums steps over a page; every measure must be a SmartLabPedometerStepsPerMinute or the cast
     * throws.
     */
    private int getStepCount(List<SmartLabDataOneMeasure> data)
    {
    	int stepCounter = 0;
    	for (SmartLabDataOneMeasure measure : data)
    	{
    		stepCounter += ((SmartLabPedometerStepsPerMinute) measure).steps;
    	}
    	return stepCounter;
    }
    
    private void sendNextPage()
    {
    	List<SmartLabDataOneMeasure> temp = new ArrayList<SmartLabDataOneMeasure>();
		// Copies indexes from actualPage * 1000 up to but excluding the next multiple, capped at
		// the list size; page 2 of 2500 measures takes 2000 to 2499.
		for (int c = actualPage * MAX_MEASURE; c < actualPage *MAX_MEASURE + MAX_MEASURE; c++)
		{
			if (c < actualData.size())
			{
				temp.add(actualData.get(c));				
			}			
		}
		// The progress note carries the page's step total for pedometer and -1 for other types.
		if (actualType == SmartLabData.SmartLabDeviceTypePedometer)
		{
			NotificationCenter.INSTANCE.addPageSent(actualPage,totalPages, getStepCount(temp), actualType,actualSerialNo);			
		}
		else
		{
			NotificationCenter.INSTANCE.addPageSent(actualPage,totalPages, -1, actualType, actualSerialNo);
		}
        // Literal types 19, 20 and 21 send through the same methods as glucose, weight and blood
        // pressure.
        switch (this.actualType)
        {
	    	case SmartLabData.SmartLabDeviceTypePedometer: 
	    		sendPedometer(temp);
	    		break;
	    	case 19: 
	    	case SmartLabData.SmartLabDeviceTypeGlucose: 
	    		sendGlucose(temp);
	    		break;
	    	case 20:
	    	case SmartLabData.SmartLabDeviceTypeWeightScale: 
	    		sendWeight(temp);
	    		break;
	    	case SmartLabData.SmartLabDeviceTypeBloodPresure: 
	    	case 21: 
	    		sendBloodPressure(temp);
	    		break;
        }
    }
   /**
    * Posts one page and decides what runs next: another page, the next serial or type, or the end
    * of sending.
    */
   private int getHttpResponse(String xmlData, int currentlySendingType) throws UnsupportedEncodingException 
   {
	    	// The XML is handed to NoteMeta before the request, so it is stored even if sending
	    	// fails.
	    	NoteMeta.insertXmlData(xmlData);
	    	

	        HttpPost request = new HttpPost(eVitoApp.getAppContext().getString(R.string.targetServerAnt) + "/xmlupload.ashx");        

	        // A new client per request; its connection manager is shut down in the finally block
	        // whether or not execute succeeds.
	        HttpClient httpclient = Utils.getNewHttpClient(null);
	        StringEntity se = new StringEntity(xmlData, "UTF-8");
	        se.setContentType("text/xml");
	        request.setEntity(se);

	        // BasicResponseHandler returns the body as a string and throws HttpResponseException
	        // for statuses of 300 and above, which the general catch reports as a data connection
	        // error.
	        ResponseHandler<String> handler = new BasicResponseHandler();
	        
	      
	        	String result;
				try 
				{
					result = httpclient.execute(request, handler);
				} 
				catch (ConnectTimeoutException e) 
				{
					sendingResult = HandlerConnectorResult.HandlerConnectorResultTimeout;
		        	handlerConnectordidFinishSendingWithResult(sendingResult);					
					return EXCEPTION;
				}       
				catch (Exception e) 
						{
					sendingResult = HandlerConnectorResult.HandlerConnectorResultDataConnectionError;
		        	handlerConnectordidFinishSendingWithResult(sendingResult);					
					return EXCEPTION;
				} 
				finally {
		                httpclient.getConnectionManager().shutdown();
		            }
	        
	        	
	        
	        // An earlier page's reply only counts when it rejects the page; the last page's reply
	        // sets the result. The result set for the last serial is the one the listener finally
	        // receives.
	        if (actualPage == totalPages -1)
	        {
		        // A null body on the last page gives a server error.
		        if (result == null) 
		        {
		        	sendingResult = HandlerConnectorResult.HandlerConnectorResultServerError;
		        }
		        else if (result.contains("OK") && !pageRejected) 
		        {
	        		sendingResult = HandlerConnectorResult.HandlerConnectorResultOk;
	        		// Marks every measure of the current serial synced, including those sent on
	        		// earlier pages, and only when every page's reply contains "OK".
	        		updateSyncStatus(true);
		        }
		        else if (result.contains("NoUser") || result.contains("MoreUsers")) 
		        {
		            sendingResult = HandlerConnectorResult.HandlerConnectorResultUserError;
		        }
		        else {
		            sendingResult = HandlerConnectorResult.HandlerConnectorResultOtherError;
		        }
		        // Page state is cleared before moving on, so the next serial starts at page 0 with
		        // no rejection.
		        actualPage = 0;
		        totalPages = 0;
		        pageRejected = false;
		        sendNextDevice(false);
	        }
	        else
	        {
	        	// A provisional value that the last page's reply replaces.
	        	sendingResult = HandlerConnectorResult.HandlerConnectorResultServerError;
	        	// A null reply or one without "OK" marks the serial rejected; the flag carries
	        	// forward to the last page.
	        	pageRejected |= result == null || !result.contains("OK");
	        	actualPage++;
	        	sendNextPage();
	        }
			return 0;
	    }
   
   private void handlerConnectordidFinishSendingWithResult(HandlerConnectorResult result)
    {
    	HandlerConnector.INSTANCE.onTaskEnd(result);
    }
	    
}
