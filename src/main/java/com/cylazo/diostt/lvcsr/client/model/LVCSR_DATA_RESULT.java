/*
 * Decodes one 16-byte little-endian recognition record from the engine: a 4-byte euc-kr morpheme,
 * its start and end frame, and a float confidence score. LVCSR_RECOG_RESULT cuts its block into
 * these records, and getByte returns null.
 */
package com.cylazo.diostt.lvcsr.client.model;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 엔진에서의 음성인식 결과를 전송하기 위해 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_RESULT extends Model {
	String w = null;		// 형태소
	int StartFrame = 0;		// 형태소 인식 시작 Frame
	int EndFrame = 0;		// 형태소 인식 끝 Frame
	float CMScore = 0;		// 형태소 confidence 스코어
	
	public LVCSR_DATA_RESULT() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);
		
		// The morpheme field is fixed at 4 bytes, which in euc-kr holds two Hangul syllables, and
		// bytes after the first NUL are dropped.
		byte[] d = new byte[4];
		mBB.get(d);
		try {
			w = new String(d,"euc-kr").split("\0", -1)[0];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StartFrame = mBB.getInt();
		EndFrame = mBB.getInt();
		CMScore = mBB.getFloat();
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		return null;
	}

	public String getW() {
		return w;
	}

	public void setW(String w) {
		this.w = w;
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

	public float getCMScore() {
		return CMScore;
	}

	public void setCMScore(float cMScore) {
		CMScore = cMScore;
	}
}
