package com.cylazo.diostt.lvcsr.client.model;

/**
 * Holds one network interface entry, filled field by field by LVCSR_DATA_RESOURCE.setByte. It is
 * not a Model, so it has no byte encoding of its own.
 */
public class LVCSR_DATA_ETHERNET {
	String Interface = null;	// 이더넷의 네트워크 인터페이스 명칭
	long Bandwidth = 0;			// 이더넷 최대 대역폭	
	long RecvByte = 0;			// 이더넷으로부터 수신한 바이트 수
	long SendByte = 0;			// 이더넷을 통해 전송한 바이트 수
	
	public LVCSR_DATA_ETHERNET() {};
	
	public String getInterface() {
		return Interface;
	}
	public void setInterface(String interface1) {
		Interface = interface1;
	}
	public long getBandwidth() {
		return Bandwidth;
	}
	public void setBandwidth(long bandwidth) {
		Bandwidth = bandwidth;
	}
	public long getRecvByte() {
		return RecvByte;
	}
	public void setRecvByte(long recvByte) {
		RecvByte = recvByte;
	}
	public long getSendByte() {
		return SendByte;
	}
	public void setSendByte(long sendByte) {
		SendByte = sendByte;
	}
}
