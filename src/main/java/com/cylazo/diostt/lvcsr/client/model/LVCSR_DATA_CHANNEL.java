package com.cylazo.diostt.lvcsr.client.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 인식을 위한 채널 정보구성을 전송하기 위해 사용되는 구조체 클래스
 *
 */
public class LVCSR_DATA_CHANNEL extends Model {
	int Timeout = 1000;		// 오디오 데이타에 대한 타임 값
	int ModelNum = 0;		// 채널이 사용할 모델의 번호
	int CMSNum = 0;			// 채널이 사용할 sCMS 번호
	int SampleRate = 16000;	// 채널의 음성신호 Sampling rate (단위는 ㎐)
	
	public LVCSR_DATA_CHANNEL() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		/*
		 * DataBlock :
		 * 
		 * [4]int Timeout
		 * [4]int ModelNum
		 * [4]int CMSNum
		 * [4]int SampleRate
		 */
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		// Four little-endian ints in the fixed order Timeout, ModelNum, CMSNum, SampleRate.
		// Reordering the puts changes the block layout. For example, the default SampleRate 16000
		// (0x3E80) goes out as bytes 80 3E 00 00.
		ByteBuffer mBB = ByteBuffer.allocate(4*4);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		
		mBB.putInt(Timeout);
		mBB.putInt(ModelNum);
		mBB.putInt(CMSNum);
		mBB.putInt(SampleRate);
		
		return mBB.array();
	}
	
	public int getTimeout() {
		return Timeout;
	}

	public void setTimeout(int timeout) {
		Timeout = timeout;
	}

	public int getModelNum() {
		return ModelNum;
	}

	public void setModelNum(int modelNum) {
		ModelNum = modelNum;
	}

	public int getCMSNum() {
		return CMSNum;
	}

	public void setCMSNum(int CMSNum) {
		this.CMSNum = CMSNum;
	}

	public int getSampleRate() {
		return SampleRate;
	}

	public void setSampleRate(int sampleRate) {
		SampleRate = sampleRate;
	}
}
