/*
 * Holds one ANT message as a size byte, an id byte, fourteen payload bytes and a burst counter.
 * The array constructor reads the fields in that order, and getBytes writes the same sixteen-byte
 * layout back without the burst counter.
 */
package cz.ixvovo.eVito.ant.smartData;

import java.io.Serializable;

public class WFAntMessage implements Serializable{
	private static final long serialVersionUID = -5568360874709923704L;
	public byte messageSize;
	public byte messageId;
	public byte data1;
	public byte data2;
	public byte data3;
	public byte data4;
	public byte data5;
	public byte data6;
	public byte data7;
	public byte data8;
	public byte data9;
	public byte data10;
	public byte data11;
	public byte data12;
	public byte data13;
	public byte data14;
	
	public byte burstDataNo;
	
	public WFAntMessage(){}
	
	public WFAntMessage(byte[] data){
		try{
		messageSize = data[0];
		messageId = data[1];
		data1 = data[2];
		data2 = data[3];
		data3 = data[4];
		data4 = data[5];
		data5 = data[6];
		data6 = data[7];
		data7 = data[8];
		data8 = data[9];
		data9 = data[10];
		data10 = data[11];
		data11 = data[12];
		data12 = data[13];
		data13 = data[14];
		data14 = data[15];
		}catch (Exception e) {
			// a shorter array leaves the remaining fields at zero
		}
	}
	
	byte[] getBytes(){
		return new byte[]{messageSize,messageId,data1,data2,data3,data4,data5,data6,data7,data8,data9,data10,data11,data12,data13,data14};
	}

	/**
	 * Fills only the id and data1 to data8 into a 16-byte array. The other seven slots stay zero.
	 */
	byte[] getLogBytes() {
		byte[] b = new byte[16];	
		b[0]=messageId;
		b[1]=data1;
		b[2]=data2;
		b[3]=data3;
		b[4]=data4;
		b[5]=data5;
		b[6]=data6;
		b[7]=data7;
		b[8]=data8;
		return b;	}

	/**
	 * Returns the eight bytes data2 to data9.
	 */
	byte[] getDataBytes() {
		return new byte[]{data2,data3,data4,data5,data6,data7,data8,data9,};
	}
}
