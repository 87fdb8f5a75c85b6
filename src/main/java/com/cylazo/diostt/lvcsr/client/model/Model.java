/*
 * Base type for the protocol structures; subclasses override setByte to decode and getByte to
 * encode.
 */
package com.cylazo.diostt.lvcsr.client.model;

import java.io.Serializable;

public class Model implements Serializable {
    
	public Model() {
		super();
	}
	
	public void setByte(byte[] data) {
		return;
	}
	
	public byte[] getByte() {
		return null;
	}
	
	//참고용 short to byte & unsigned
	public byte[] shortToByte(short val) {
		
		byte[] outbuf = new byte[2];
		
		// Low byte first: 0x1234 gives {0x34, 0x12}.
		outbuf[0] = (byte)(val & 0xff);
		outbuf[1] = (byte)((val >> 8) & 0xff);
		
		return outbuf;
	}
}
