package com.cylazo.diostt.lvcsr.client.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 클라이언트가 엔진으로 음성데이터 전송 시 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_VOICE extends Model {
	int EOS;		// 오디오 데이터 END 유무 (True / False). DATA BLOCK의 가장 처음
	int CodecType;	// 코덱 종류(LVCSR_TYPE_CODEC)
	
	public LVCSR_DATA_VOICE() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		return;
	}
	
	@Override
	public byte[] getByte() {
		// Encodes only EOS then CodecType, 8 bytes little-endian. setByte does nothing.
		ByteBuffer mBB = ByteBuffer.allocate(4*2);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		
		mBB.putInt(EOS);
		mBB.putInt(CodecType);

		return mBB.array();
	}

	public int getEOS() {
		return EOS;
	}

	public void setEOS(int eOS) {
		EOS = eOS;
	}

	public int getCodecType() {
		return CodecType;
	}

	public void setCodecType(int codecType) {
		CodecType = codecType;
	}

}
