package com.cylazo.diostt.lvcsr.client.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 발화 전 음질에 대한 Cepstral Mean Subtraction 값 정보를 클라이언트에게 전송, 또는 클라이언트의 CMS를 엔진에 적용 시 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_CMS extends Model {
    int CMSDataLen = 0;		// CMS 데이터의 BINARY 길이
    byte[] Data = null;		// CMS 데이터
    
    public LVCSR_DATA_CMS() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		// The whole array is the CMS data, with no length prefix. That is why CMSDataLen comes
		// from data.length.
		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);
		
		CMSDataLen = data.length;
		
		// An empty array sets the length to 0 but keeps the previous Data.
		if(CMSDataLen > 0) {
			Data = new byte[CMSDataLen];
			mBB.get(Data);
		}
	}
	
	@Override
	public byte[] getByte() {
		// Copies the first CMSDataLen bytes of Data as they are. Byte order has no effect on a
		// plain byte copy.
		ByteBuffer mBB = ByteBuffer.allocate(CMSDataLen);
		mBB.order(ByteOrder.LITTLE_ENDIAN);

		mBB.put(Data,0,CMSDataLen);

		return mBB.array();
	}

	public int getCMSDataLen() {
		return CMSDataLen;
	}

	public void setCMSDataLen(int CMSDataLen) {
		this.CMSDataLen = CMSDataLen;
	}

	public byte[] getData() {
		return Data;
	}

	public void setData(byte[] data) {
		Data = data;
	}
}
