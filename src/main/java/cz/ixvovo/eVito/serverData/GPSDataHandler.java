/*
 * Builds fixed 64-byte UDP packets from GPS fixes and stores each one through GPSPointMeta as not
 * yet sent. Later it replays the stored packets to the GPS server. SaveLocation only encodes and
 * stores. ProcessNotSent reads the unsent rows in order, sends them one by one and marks each row
 * sent by its packet time. The single enum constant is the shared instance.
 */
package cz.ixvovo.eVito.serverData;

import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Installation;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.GPSPointMeta;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.GregorianCalendar;

/**
 * Creates GPS packets based on received GPS location
 * Save packet to database
 * Sends data to server in UDP-packet-mode
 * 
 */
public enum GPSDataHandler {
	INSTANCE;

	/**
	 * Guards trySend so concurrent ProcessNotSent calls cannot send the same unsent rows twice;
	 * SaveLocation does not take this lock.
	 */
	private static final Object mLock=new Object();

	/**
	 * With a null location the packet is still stored, carrying the current time and zero
	 * position, altitude and speed.
	 */
	public void SaveLocation(Location location, int pointsReceived)
	{
		GregorianCalendar dateNow = new GregorianCalendar();
		if(location != null)
			dateNow.setTimeInMillis(location.getTime());
		DatagramPacket pack=CreatePacket(location, dateNow);
		GPSPointMeta.saveToBackUp(eVitoApp.getResolver(), pack, false, dateNow, location, pointsReceived);
	}

	public void ProcessNotSent()
	{
		synchronized (mLock) {
			trySend();	
		}
	}
	/**
	 * Send all points that are saved in database,
	 * if the data was sent successfully, applies the flag to the point
	 * Send is tried until some point/s could not be sent
	 * 
	 */
	private void trySend() {		
		if(!Utils.isOnline())
			return;
		
		Cursor c=GPSPointMeta.getNotSent(eVitoApp.getResolver());
		Log.e(null,"Sending total gps not sent points:"+c.getCount());
		if(c.moveToFirst())
		{
			do{
				byte packetData[]=c.getBlob(c.getColumnIndex("data"));
				// Rebuilds the packet from the stored bytes with length 64 and keeps its
				// packet_time, so the row can be marked sent afterwards.
				GPSPointMeta.GPSDatagram gd=new GPSPointMeta.GPSDatagram(new DatagramPacket(packetData, 64), c.getLong(c.getColumnIndex("packet_time")));
				// Stops at the first failed send, leaving that point and every later one unsent
				// for the next ProcessNotSent call.
				if(!senData(gd))
					 break;
			}
			while(c.moveToNext());			
		}		
		c.close();
	}

	private DatagramPacket CreatePacket(Location location, GregorianCalendar dateNow) {
		// The count of stored points at this moment becomes the packet number written to bytes 58
		// to 61.
		int packetNum=GPSPointMeta.getTotal(eVitoApp.getResolver());
		byte[] packetData=new byte[64];
		int latitude=0;
		int longitude=0;

		if(location!=null)
		{
			//lat +/-=decimal deg*(2^31-1)/180
			latitude= (int)((2.147483647E09*location.getLatitude())/180.0d);
			//log +/-=decimal deg*(2^31-1)/360
			longitude=(int)((2.147483647E09*location.getLongitude())/360.0d);
		}

		// Expects a dotted version with at least three parts; for 1.4.2, major is 4 and minor is
		// 2.
		String arr[]=Utils.getAppVersion().split("\\.");
		int major=Integer.valueOf(arr[1]);
		int minor=Integer.valueOf(arr[2]);

		long week80ms=new GregorianCalendar(1980,0,6,0,0,0).getTimeInMillis();
		// Time since the fixed epoch, minus the zone's raw offset (daylight saving is not
		// included), split into whole weeks and leftover milliseconds. For example, 10 days plus
		// 5000 ms gives weeks 1 and milisec equal to 3 days plus 5000 ms.
		Long subDate=dateNow.getTimeInMillis()-week80ms-dateNow.getTimeZone().getRawOffset();
		Short weeks=(short) (subDate/1000/60/60/24/7);
		Long milisec=subDate-weeks.longValue()*7L*24L*60L*60L*1000L;

		// The installation id is split after its ninth character and both halves are parsed as
		// ints, so each half must be decimal digits that fit in an int.
		String tmpID=Installation.id().substring(0,9);
		String tmpID2=Installation.id().substring(9);

		int IMEI2=Integer.parseInt(tmpID2);
		int IMEI1=Integer.parseInt(tmpID);

		int userID=StaticSettings.getUserID();

		//start writting data
		int altitude=location!=null?(int)Math.round(location.getAltitude()):0;
		//speed scaled to 16 bits
		int speed=location!=null?(int)((location.getSpeed()>=0.0F?location.getSpeed():0.0F)*65535.0F/1000.0F):0;

		// The token needs at least 16 bytes, which are interleaved among the data fields below.
		byte[] hashToken=Utils.getToken();

		// Multi-byte fields are written most significant byte first. Altitude and speed keep only
		// their low 16 bits, so a speed of 10 m/s is stored as 655.
		packetData[0]=hashToken[0];						packetData[1]=(byte)(IMEI1>>24);		packetData[2]=(byte)(IMEI1>>16);		packetData[3]=(byte)(IMEI1>>8);					packetData[4]=(byte)(IMEI1>>0);
		packetData[5]=hashToken[1];						packetData[6]=hashToken[2];				packetData[7]=hashToken[3];				packetData[8]=hashToken[4];
		packetData[9]=-1;								packetData[10]=-1;
		packetData[11]=(byte)(milisec>>24);    			packetData[12]=(byte)(milisec>>16);   	packetData[13]=(byte)(milisec>>8);   			packetData[14]=(byte)(milisec>>0);
		packetData[15]=(byte)(latitude>>24);    		packetData[16]=(byte)(latitude>>16);   	packetData[17]=(byte)(latitude>>8);   			packetData[18]=(byte)(latitude>>0);
		packetData[19]=(byte)(longitude>>24);   		packetData[20]=(byte)(longitude>>16);	packetData[21]=(byte)(longitude>>8);			packetData[22]=(byte)(longitude>>0);
		packetData[23]=(byte)(IMEI2>>24);		    	packetData[24]=(byte)(IMEI2>>16);		packetData[25]=(byte)(IMEI2>>8);				packetData[26]=(byte)(IMEI2>>0);
		packetData[27]=hashToken[5];					packetData[28]=hashToken[6];			packetData[29]=hashToken[7];					packetData[30]=0;		  packetData[31]=0;
		packetData[32]=(byte)(weeks>>8);				packetData[33]=(byte)(weeks>>0);		packetData[34]=(byte)(major>>8);				packetData[35]=(byte)(major>>0);
		packetData[36]=(byte)(minor>>8);				packetData[37]=(byte)(minor>>0);		packetData[38]=hashToken[8];					packetData[39]=hashToken[9];				packetData[40]=hashToken[10];				packetData[41]=0;				packetData[42]=0;				packetData[43]=0;					packetData[44]=0;
		packetData[45]=hashToken[11];			packetData[46]=hashToken[12];			packetData[47]=hashToken[13];			packetData[48]=hashToken[14];
		packetData[49]=(byte)(altitude>>8);		packetData[50]=(byte)(altitude>>0);		packetData[51]=(byte)(speed>>8);		packetData[52]=(byte)(speed>>0);
		packetData[53]=hashToken[15];			packetData[54]=(byte)(userID>>24);		packetData[55]=(byte)(userID>>16);		packetData[56]=(byte)(userID>>8);				packetData[57]=(byte)(userID>>0);
		packetData[58]=(byte)(packetNum>>24);			packetData[59]=(byte)(packetNum>>16);	packetData[60]=(byte)(packetNum>>8);			packetData[61]=(byte)(packetNum>>0);

		packetData[62]=0;			packetData[63]=0;

		return new DatagramPacket(packetData, 64);
	}

	private static boolean senData(GPSPointMeta.GPSDatagram data)
	{
		boolean success=true;
		try {
			DatagramSocket udpSocket=new DatagramSocket();

			InetSocketAddress addr=new InetSocketAddress(eVitoApp.getAppContext().getString(R.string.targetServerGPS), Integer.valueOf(eVitoApp.getAppContext().getString(R.string.dataPort)));

			udpSocket.setSoTimeout(20000);
			udpSocket.connect(addr);
			udpSocket.send(data.packet);
			// The row is marked sent as soon as send returns, because UDP gives no delivery
			// confirmation.
			GPSPointMeta.updateToSent(eVitoApp.getResolver(), true, data.time);

			udpSocket.close();

		} catch (SocketException e) {
			e.printStackTrace();
			success=false;
		} catch (IOException e) {
			success=false;
			e.printStackTrace();
		}
		return success;
	}	
}
