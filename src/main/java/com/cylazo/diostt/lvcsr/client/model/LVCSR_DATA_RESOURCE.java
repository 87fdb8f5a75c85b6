/*
 * Decodes a system resource report from a little-endian block into memory figures and a list of
 * LVCSR_DATA_ETHERNET entries, filled through their package-visible fields. The block is a 40-byte
 * fixed part (CPU double, three memory longs, interface count, unused int) followed by one
 * 280-byte record per interface.
 */
package com.cylazo.diostt.lvcsr.client.model;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class LVCSR_DATA_RESOURCE extends Model {
	double CPUUsage = 0;			// 시스템 CPU 사용량 (percentage)
	long AvailableMem = 0;			// 시스템 여유 메모리 (단위는 BYTE)
	long TotalMem = 0;				// 시스템 총 메모리 (단위는 BYTE)
	long ProcessMem = 0;			// 현재 프로세스 메모리 (단위는 BYTE)
	ArrayList<LVCSR_DATA_ETHERNET> EthData = new ArrayList<LVCSR_DATA_ETHERNET>();
	
	public LVCSR_DATA_RESOURCE() { super(); }
	
	public double getCPUUsage() {
		return CPUUsage;
	}

	public void setCPUUsage(double cPUUsage) {
		CPUUsage = cPUUsage;
	}
	
	public long getAvailableMem() {
		return AvailableMem;
	}

	public void setAvailableMem(long availableMem) {
		AvailableMem = availableMem;
	}
	
	public long getTotalMem() {
		return TotalMem;
	}

	public void setTotalMem(long totalMem) {
		TotalMem = totalMem;
	}
	
	public long getProcessMem() {
		return ProcessMem;
	}

	public void setProcessMem(long processMem) {
		ProcessMem = processMem;
	}

	public ArrayList<LVCSR_DATA_ETHERNET> getEthData() {
		return EthData;
	}

	public void setEthData(ArrayList<LVCSR_DATA_ETHERNET> ethData) {
		EthData = ethData;
	}

	@Override
	public void setByte(byte[] data) {
		if(data == null) return;

		ByteBuffer mBB = ByteBuffer.allocate(data.length);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);
		
		CPUUsage = mBB.getDouble();
		// Negative values read from the block are stored as their absolute value.
		AvailableMem = Math.abs(mBB.getLong());
		TotalMem = Math.abs(mBB.getLong());
		ProcessMem = Math.abs(mBB.getLong());
		int EtherCount = mBB.getInt();
		mBB.getInt();		// 사용하지 않는 필드
		
		// Each record is a 256-byte euc-kr name cut at its first NUL, then bandwidth, received and
		// sent byte counts as longs. For two interfaces the block is 40 + 2 × 280 = 600 bytes.
		for(int i=0;i<EtherCount;i++) {
			LVCSR_DATA_ETHERNET ethernet = new LVCSR_DATA_ETHERNET();
			byte[] name = new byte[256];
			mBB.get(name);
			try {
				ethernet.Interface = new String(name,"euc-kr").split("\0", -1)[0];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ethernet.Bandwidth = Math.abs(mBB.getLong());
			ethernet.RecvByte = Math.abs(mBB.getLong());
			ethernet.SendByte = Math.abs(mBB.getLong());
			
			// Entries are appended, so decoding twice into the same object keeps the earlier
			// entries.
			EthData.add(ethernet);
		}
		
		return;
	}
	
	@Override
	public byte[] getByte() {
		return null;
	}
}
