/*
 * Decodes a full recognition result: a little-endian 4-byte result count, then for each result a
 * 4-byte record count, an 8-byte LVCSR_DATA_EPD span and that many 16-byte LVCSR_DATA_RESULT
 * records. Each piece is copied out and passed to the matching class's setByte, and the three
 * arrays share the result index.
 */
package com.cylazo.diostt.lvcsr.client.model;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * 전체 인식 결과를 전송하기 위해 사용되는 구조체 클래스
 *
 */
public class LVCSR_RECOG_RESULT extends Model {
	int ResultCount = 0;
	int[] ResultDataSize = null;
	LVCSR_DATA_EPD[] ResultEpdDataArray = null;
	LVCSR_DATA_RESULT[][] ResultDataArray = null;
	
	public LVCSR_RECOG_RESULT() { super(); }
	
	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);

		ResultCount = mBB.getInt();
		
		if(ResultCount>0) {
			// Each result needs at least 12 bytes (record count plus span), so a count above
			// remaining/12 throws before any array is allocated; with 30 bytes left, a count of 3
			// is rejected.
			if(ResultCount > mBB.remaining() / (4+8)) throw new BufferUnderflowException();
			ResultDataSize = new int[ResultCount];
			ResultEpdDataArray = new LVCSR_DATA_EPD[ResultCount];
			ResultDataArray = new LVCSR_DATA_RESULT[ResultCount][];
			
			for(int i=0;i<ResultCount;i++) {
				ResultDataSize[i] = mBB.getInt();
				
				byte[] d = new byte[8];
				mBB.get(d);
				ResultEpdDataArray[i] = new LVCSR_DATA_EPD();
				ResultEpdDataArray[i].setByte(d);
				
				// A record count that is negative, or needs more than the remaining bytes at 16
				// each, throws. One result with two records takes 4 + 4 + 8 + 2 × 16 = 48 bytes.
				if(ResultDataSize[i] < 0 || ResultDataSize[i] > mBB.remaining() / 16) throw new BufferUnderflowException();
				ResultDataArray[i] = new LVCSR_DATA_RESULT[ResultDataSize[i]];
				for(int j=0;j<ResultDataSize[i];j++) {
					byte[] d2 = new byte[16];
					mBB.get(d2);
					ResultDataArray[i][j] = new LVCSR_DATA_RESULT();
					ResultDataArray[i][j].setByte(d2);
				}
			}
		}
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		return null;
	}

	public int getResultCount() {
		return ResultCount;
	}

	public void setResultCount(int resultCount) {
		ResultCount = resultCount;
	}

	public LVCSR_DATA_RESULT[][] getResultDataArray() {
		return ResultDataArray;
	}

	public void setResultDataArray(LVCSR_DATA_RESULT[][] resultDataArray) {
		ResultDataArray = resultDataArray;
	}

	public LVCSR_DATA_EPD[] getResultEpdDataArray() {
		return ResultEpdDataArray;
	}

	public void setResultEpdDataArray(LVCSR_DATA_EPD[] resultEpdDataArray) {
		ResultEpdDataArray = resultEpdDataArray;
	}

	public int[] getResultDataSize() {
		return ResultDataSize;
	}

	public void setResultDataSize(int[] resultDataSize) {
		ResultDataSize = resultDataSize;
	}
}
