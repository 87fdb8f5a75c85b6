package com.cylazo.diostt.lvcsr.client.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * Voice Activity Detection(VAD; End-Point Detection)정보를 클라이언트에게 전송, 또는 클라이언트의 EPD 정보를 엔진으로 전송 시 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_EPD extends Model {
	int StartFrame = 0;		// EPD에서 음성 신호의 시작으로 판정한 frame의 위치
	int EndFrame = 0;		// EPD에서 음성 신호의 끝으로 판정한 frame의 위치
	
	public LVCSR_DATA_EPD() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		/*
		 * DataBlock :
		 * 
		 * [4]int StartFrame
		 * [4]int EndFrame
		 */
		
		if(data == null) return;

		// Reads two little-endian ints and ignores any trailing bytes. Fewer than 8 bytes throws
		// BufferUnderflowException.
		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);
		
		StartFrame = mBB.getInt();
		EndFrame = mBB.getInt();
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		// Always 8 bytes, in the same layout that setByte reads.
		ByteBuffer mBB = ByteBuffer.allocate(4*2);
		mBB.order(ByteOrder.LITTLE_ENDIAN);

		mBB.putInt(StartFrame);
		mBB.putInt(EndFrame);

		return mBB.array();
	}

	public int getStartFrame() {
		return StartFrame;
	}

	public void setStartFrame(int startFrame) {
		StartFrame = startFrame;
	}

	public int getEndFrame() {
		return EndFrame;
	}

	public void setEndFrame(int endFrame) {
		EndFrame = endFrame;
	}
}
