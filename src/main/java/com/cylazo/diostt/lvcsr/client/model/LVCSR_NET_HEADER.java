/*
 * Builds and reads the 16-byte little-endian packet header: operand, stat, data length and engine
 * number, each a 4-byte int. getByte appends the Data payload after the header to make a whole
 * packet, while setByte reads only the header fields.
 */
package com.cylazo.diostt.lvcsr.client.model;

import com.cylazo.diostt.lvcsr.client.library.LVCSR_Library;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 네트워크 패킷의 헤더를 전송하기 위해 사용되는 구조체 클래스
 *
 */
public class LVCSR_NET_HEADER extends Model {
	int Oerand = LVCSR_Library.LVCSR_NET_OPERAND.GETMODELLIST.ordinal();		// 패킷의 OPERAND 명령어, LVCSR_NET_OPERAND 참고
	int Stat = LVCSR_Library.LVCSR_NET_STAT.RESPONSE_ERR_EXTRA.ordinal();		// 전송하는 패킷의 STAT 타입, LVCSR_NET_STAT 참고
	int DataLen = 0;															// DATA BLOCK 길이 (단위는 BYTE)
	int EngineNum = -1;															// 패킷을 처리할 엔진의 번호
	/**
	 * Payload written after the header by getByte; setByte does not fill it.
	 */
	byte[] Data = null;
	
	public LVCSR_NET_HEADER() {
		Data = null;
	}
	
	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		ByteBuffer mBB = ByteBuffer.allocate(4*4);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		// Only the first 16 bytes are read, so a whole packet can be passed in; an array shorter
		// than 16 bytes makes put throw IndexOutOfBoundsException.
		mBB.put(data,0,4*4);
		mBB.position(0);
		
		Oerand = mBB.getInt();
		Stat = mBB.getInt();
		DataLen = mBB.getInt();
		EngineNum = mBB.getInt();
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		// DataLen is recomputed from Data, overriding any setDataLen value; an 8-byte Data gives a
		// 24-byte array with DataLen 8.
		if(Data != null)DataLen = Data.length;
		else DataLen = 0;
		
		ByteBuffer mBB = ByteBuffer.allocate(4*4+DataLen);
		mBB.order(ByteOrder.LITTLE_ENDIAN);

		mBB.putInt(Oerand);
		mBB.putInt(Stat);
		mBB.putInt(DataLen);
		mBB.putInt(EngineNum);
		if(Data != null)mBB.put(Data);

		return mBB.array();
	}

	public int getOerand() {
		return Oerand;
	}

	public void setOerand(int oerand) {
		Oerand = oerand;
	}

	public int getStat() {
		return Stat;
	}

	public void setStat(int stat) {
		Stat = stat;
	}

	public int getDataLen() {
		return DataLen;
	}

	public void setDataLen(int dataLen) {
		DataLen = dataLen;
	}

	public int getEngineNum() {
		return EngineNum;
	}

	public void setEngineNum(int engineNum) {
		EngineNum = engineNum;
	}

	public byte[] getData() {
		return Data;
	}

	public void setData(byte[] data) {
		Data = data;
	}
}
