/*
 * Decodes a partial recognition result sent by the engine: a little-endian 4-byte byte count
 * followed by that many euc-kr bytes. Only decoding is supported, and getByte returns null.
 */
package com.cylazo.diostt.lvcsr.client.model;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 엔진에서 인식 중 생성된 부분 인식 결과를 전송하기 위해 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_MID_RESULT extends Model {
	int StringLen = 0;		// 인식 결과 문장열에 대한 BYTE 수
	String MidResString = null;		// 인식 중간 결과 문장열
	
	public LVCSR_DATA_MID_RESULT() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);
		
		StringLen = mBB.getInt();
		
		// A count of zero or less skips the text and leaves MidResString as it was.
		if(StringLen > 0) {
			// For example, a count of 10 with only 6 bytes after it throws here instead of reading
			// past the end.
			if(StringLen > mBB.remaining()) throw new BufferUnderflowException();
			byte[] d = new byte[StringLen];
			mBB.get(d);
			
			try {
				MidResString = new String(d,"euc-kr").split("\0", -1)[0];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		return null;
	}

	public int getStringLen() {
		return StringLen;
	}

	public void setStringLen(int stringLen) {
		StringLen = stringLen;
	}

	public String getMidResString() {
		return MidResString;
	}

	public void setMidResString(String midResString) {
		MidResString = midResString;
	}
}
