/*
 * Runs a blocking request-and-reply client over a single TCP socket. Session_Create opens the
 * socket and sets isCreated, which every request method checks first. Each request fills an
 * LVCSR_NET_HEADER with an operand code, REQUEST status, engine number and an optional body, and
 * sendData writes it. readData then waits for the reply header and body, and the method parses the
 * reply into a field that the getters expose. Channel_Open stores the engine number from its
 * reply, and the channel-scoped requests (close, CMS, voice data, results) send that number until
 * a successful Channel_Close resets it to -1.
 */
package com.cylazo.diostt.lvcsr.client.library;

import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CMS;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_MID_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESOURCE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_VOICE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_NET_HEADER;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LVCSR_Library {
/*
 *    DTSR LVCSR Message codes
 */
	public enum LVCSR_TYPE_CODEC{
		PCM,
		SPX,
		MP3;
		public int getValue(){ return this.ordinal();}
	}
	
	/**
	 * The ordinal is the operand code each request writes into its header (GETMODELLIST 0 through
	 * GETRESOURCE 11), so inserting or reordering constants changes the codes sent.
	 */
	public enum LVCSR_NET_OPERAND{
		GETMODELLIST,
		GETCMSLIST,
		OPEN,
		CLOSE,
		GETCMS,
		SETCMS,
		GETMIDRES,
		GETRES,
		SENDDATA,
		GETACTIVECNT,
		GETIDLECNT,
		GETRESOURCE;
		public int getValue(){ return this.ordinal();}
	}
	
	/**
	 * REQUEST (0) goes into every outgoing header, and every reply's status is compared with
	 * RESPONSE_OK (1).
	 */
	public enum LVCSR_NET_STAT{
		REQUEST,			//0
		RESPONSE_OK,		
		RESPONSE_ERR_PARAM,
		RESPONSE_ERR_EXTRA;
		int getValue(){ return this.ordinal();}
	}
	
	/**
	 * Every method in this class returns only LVCSR_SUCCESS or LVCSR_FAIL, including on a read
	 * timeout.
	 */
	public enum LVCSR_RESULT{
		LVCSR_SUCCESS(0),
		LVCSR_FAIL(-1),
		LVCSR_TIMEOUT(-2);
		private int value    = 0;
		private LVCSR_RESULT(int value) {this.value = value;}
		public int getValue() {return value;}
	}
	
	/**
	 * Values are explicit and differ from declaration order (TIME_OUT is 1, EPD_FOUND 2), so
	 * compare mEPDRes against getValue, never against ordinal.
	 */
	public enum LVCSR_EPD_STAT{
		RECEIV_OK(0),
		EPD_FOUND(2),
		TIME_OUT(1),
		BPD_FOUND(4);
		LVCSR_EPD_STAT(int value){this.value = value;}
		public int getValue(){ return this.value;}
		private int value = 0;
	}
	
	/**
	 * Set together by Session_Create and nulled by Session_Destroy. sendData and readData give
	 * false or null while they are null.
	 */
	Socket socket          =   null;
	InputStream in         =   null;
    OutputStream out        =   null;
    
    /**
     * True only between a successful Session_Create and a successful Session_Destroy. A second
     * Session_Create while it is set fails without touching the socket.
     */
    private boolean isCreated = false;
    
    public static int MAX_WAIT = 60000;
	public static int MAX_S_LIST_COUNT = 30;
	
	/**
	 * Caps both the body read buffer and each single read in readData.
	 */
	private static final int READ_CHUNK_SIZE = 8192;
	
	/**
	 * -1 means no open channel. Channel_Open copies it from the reply header even when the status
	 * is an error, and only a Channel_Close with an OK reply sets it back to -1.
	 */
	private int mEngineNum = -1;
	/**
	 * Raw little-endian int from the last SENDDATA reply body. It keeps its old value when a reply
	 * has no body.
	 */
	private int mEPDRes = 0;
	private int mActiveCnt = 0;
	private int mIdleCnt = 0;
	/**
	 * Null until the matching request gets a reply. After that each reply replaces the object
	 * before the status check, so an error reply's body still overwrites the previous result.
	 */
	private LVCSR_DATA_CMS mCMSData = null;
	private LVCSR_DATA_MID_RESULT  mMidRes = null;
	private LVCSR_RECOG_RESULT mResult = null;
	private LVCSR_DATA_LIST mModelList = null;
	private LVCSR_DATA_LIST mCMSList = null;
	private LVCSR_DATA_RESOURCE mResource = null;
	
	public int getEngineNum() {
		return mEngineNum;
	}

	public int getEPDRes() {
		return mEPDRes;
	}

	public LVCSR_DATA_CMS getCMSData() {
		return mCMSData;
	}

	public LVCSR_DATA_MID_RESULT getMidRes() {
		return mMidRes;
	}

	public LVCSR_RECOG_RESULT getResult() {
		return mResult;
	}

	public LVCSR_DATA_LIST getModelList() {
		return mModelList;
	}

	public LVCSR_DATA_LIST getCMSList() {
		return mCMSList;
	}

	public LVCSR_DATA_RESOURCE getResourceData() {
		return mResource;
	}

	public int getActiveCnt() {
		return mActiveCnt;
	}

	/**
	 * Overwritten again by the next Get_Active_Engine_Cnt whose reply has a non-empty body.
	 */
	public void setActiveCnt(int mActiveCnt) {
		this.mActiveCnt = mActiveCnt;
	}

	public int getIdleCnt() {
		return mIdleCnt;
	}
	
	/**
	 * Init and Release do no work and always report success.
	 */
	public LVCSR_RESULT Init(){
		return LVCSR_RESULT.LVCSR_SUCCESS;
	}
	
	public LVCSR_RESULT Release(){
		return LVCSR_RESULT.LVCSR_SUCCESS;
	}
	
	/**
	 * Returns FAIL on any connect or stream error, and also returns FAIL without reconnecting if a
	 * session already exists.
	 */
	public LVCSR_RESULT Session_Create(String cHost, int port, int sock_timeout){
		if(isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		try {
			SocketAddress socketAddress = new InetSocketAddress(cHost, port);
			socket = new Socket();
			// This 30 s read timeout bounds every blocking read in readData, and when it expires
			// readData returns null.
			socket.setSoTimeout(30000);
			// Linger on with a zero timeout makes close() drop unsent data and reset the
			// connection instead of a normal shutdown.
			socket.setSoLinger(true, 0);
			// The connect timeout is raised to at least 1000 ms, so 200 becomes 1000 while 5000
			// stays 5000.
			if(sock_timeout < 1000){
				sock_timeout = 1000;
			}
			socket.connect(socketAddress, sock_timeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (SocketException e){
			e.printStackTrace();
			isCreated = false;
			
			return LVCSR_RESULT.LVCSR_FAIL;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			isCreated = false;
			
			return LVCSR_RESULT.LVCSR_FAIL;
		} catch (IOException e1) {
			e1.printStackTrace();
			isCreated = false;
			
			return LVCSR_RESULT.LVCSR_FAIL;
		}
		
		isCreated = true;
		
		return LVCSR_RESULT.LVCSR_SUCCESS;
	}
	
	/**
	 * Uses a 5000 ms connect timeout.
	 */
	public LVCSR_RESULT Session_Create(String cHost, int port){
		return Session_Create(cHost, port, 5000);
	}
	
	/**
	 * Returns success when no session exists. If any close throws, the fields keep their values,
	 * isCreated stays true and FAIL is returned.
	 */
	public LVCSR_RESULT Session_Destroy(){
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_SUCCESS;
		
		try {
			if(in != null)
				in.close();			//close
			
			if(out != null)
				out.close();		//close
			
			if(socket != null)
				socket.close();//close
			in = null;
			out = null;
			socket = null;
			isCreated = false;
			
		} catch (IOException e) {
			e.printStackTrace();
			return LVCSR_RESULT.LVCSR_FAIL;
		}
		return LVCSR_RESULT.LVCSR_SUCCESS;
	}
	
	/**
	 * Model and CMS list requests send engine 0 and no body, so they work without an open channel.
	 */
	public LVCSR_RESULT Get_ModelList(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		sHeader.setDataLen(0);
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETMODELLIST.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			mModelList = new LVCSR_DATA_LIST();
			mModelList.setByte(rHeader.getData());
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	public LVCSR_RESULT Get_CMSList(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETCMSLIST.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			mCMSList = new LVCSR_DATA_LIST();
			mCMSList.setByte(rHeader.getData());
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		}else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * The reply body is copied into a 4-byte little-endian buffer, so bytes 03 00 00 00 give 3,
	 * and a single byte 05 gives 5 because the rest stay zero. A body over 4 bytes makes put throw
	 * BufferOverflowException. An empty body leaves mActiveCnt unchanged and can still return
	 * success.
	 */
	public LVCSR_RESULT Get_Active_Engine_Cnt(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETACTIVECNT.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			byte res[] = rHeader.getData();
			if(res != null && res.length > 0){
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
			    bb.put(res);
			    bb.position(0);
			    mActiveCnt = bb.getInt() ;		
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * Decodes like Get_Active_Engine_Cnt, but an empty body returns FAIL.
	 */
	public LVCSR_RESULT Get_Idle_Engine_Cnt(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETIDLECNT.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			byte res[] = rHeader.getData();
			if(res != null && res.length > 0){
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
			    bb.put(res);
			    bb.position(0);
			    mIdleCnt = bb.getInt() ;		
			}else{
				return LVCSR_RESULT.LVCSR_FAIL;    
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * An empty reply body returns FAIL and leaves the previous mResource in place.
	 */
	public LVCSR_RESULT Get_System_Resource(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETRESOURCE.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			byte res[] = rHeader.getData();
			if(res != null && res.length > 0){
				mResource = new LVCSR_DATA_RESOURCE();
				mResource.setByte(res);	
			}else{
				return LVCSR_RESULT.LVCSR_FAIL; 
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		}else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * The channel parameters go in the request body with engine 0, and the server's reply header
	 * supplies the engine number used by later channel requests. sChData must be non-null.
	 */
	public LVCSR_RESULT Channel_Open(LVCSR_DATA_CHANNEL sChData){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(0);
		sHeader.setOerand(LVCSR_NET_OPERAND.OPEN.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		sHeader.setData(sChData.getByte());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			mEngineNum = rHeader.getEngineNum();
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * Sends the current mEngineNum. On a failed reply the number is kept, so a retry targets the
	 * same engine.
	 */
	public LVCSR_RESULT Channel_Close(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);
		sHeader.setOerand(LVCSR_NET_OPERAND.CLOSE.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			mEngineNum = -1;
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * Targets the channel in mEngineNum, so it assumes Channel_Open succeeded.
	 */
	public LVCSR_RESULT Get_CMSData(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETCMS.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			mCMSData = new LVCSR_DATA_CMS();
			mCMSData.setByte(rHeader.getData());
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * The CMS settings are serialized into the body, and only the reply status is used.
	 */
	public LVCSR_RESULT Set_CMSData(LVCSR_DATA_CMS sCMSData){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);
		sHeader.setOerand(LVCSR_NET_OPERAND.SETCMS.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		sHeader.setData(sCMSData.getByte());
		
		if(sendData(sHeader.getByte())){  
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}
	
	/**
	 * The body is the voice header bytes followed by the audio, so a 20-byte header plus 3200
	 * audio bytes sends 3220 bytes. A null nData sends the header alone. A non-empty reply body is
	 * decoded like the engine counts into mEPDRes.
	 */
	public LVCSR_RESULT Send_VoiceData(LVCSR_DATA_VOICE sDataHeader, byte[] nData){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);
		sHeader.setOerand(LVCSR_NET_OPERAND.SENDDATA.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		byte[] header = sDataHeader.getByte();
		int tLen = header.length;
		
		if(nData != null)
			tLen += nData.length;
		
		ByteBuffer sbb = ByteBuffer.allocate(tLen);
	    sbb.put(header);
	    if(nData != null)
	    	sbb.put(nData);
	   
	   sHeader.setData(sbb.array());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			byte res[] = rHeader.getData();
			if(res != null && res.length > 0){
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
			    bb.put(res);
			    bb.position(0);
			    mEPDRes = bb.getInt();		
			}
			
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}

	/**
	 * Each call replaces mMidRes with whatever the reply body holds for the current channel.
	 */
	public LVCSR_RESULT Get_Mid_Result(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);
		sHeader.setOerand(LVCSR_NET_OPERAND.GETMIDRES.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			mMidRes = new LVCSR_DATA_MID_RESULT();
			mMidRes.setByte(rHeader.getData());

			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			return LVCSR_RESULT.LVCSR_SUCCESS;
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
	}

	/**
	 * Each call replaces mResult with whatever the reply body holds for the current channel.
	 */
	public LVCSR_RESULT Get_Recog_Result(){
		LVCSR_NET_HEADER sHeader = new LVCSR_NET_HEADER();
		LVCSR_NET_HEADER rHeader = null;
		
		if(!isCreated)
			return LVCSR_RESULT.LVCSR_FAIL;
		
		sHeader.setEngineNum(mEngineNum);   
		sHeader.setOerand(LVCSR_NET_OPERAND.GETRES.getValue());
		sHeader.setStat(LVCSR_NET_STAT.REQUEST.getValue());
		
		if(sendData(sHeader.getByte())){
			rHeader = readData();
			if(rHeader == null){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			mResult = new LVCSR_RECOG_RESULT();
			mResult.setByte(rHeader.getData());
			if(rHeader.getStat() != LVCSR_NET_STAT.RESPONSE_OK.getValue()){
				return LVCSR_RESULT.LVCSR_FAIL;
			}
			
			return LVCSR_RESULT.LVCSR_SUCCESS;  
		} else {
			return LVCSR_RESULT.LVCSR_FAIL;    
		}
		
	}
	
	/**
	 * Returns the same value as getEngineNum.
	 */
	public int GetEngineNum(){
		return mEngineNum;
	}
	
	/**
	 * Writes the whole message in one call. It returns false with no session streams, or when the
	 * write throws.
	 */
	protected boolean sendData(byte[] sendData){
		if(socket == null)
			return false;
		
		if(out == null)
			return false;
		
		try {
			out.write(sendData);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads a 16-byte header, then getDataLen body bytes. Returns null when the stream ends
	 * before either is whole, and on any IOException, including the 30 s read timeout. Callers
	 * then report LVCSR_FAIL, never LVCSR_TIMEOUT.
	 */
	protected LVCSR_NET_HEADER readData(){
		LVCSR_NET_HEADER rHeader = new LVCSR_NET_HEADER();

		if(socket == null)
			return null;
		
		if(in == null)
			return null;
			
		try{    
			byte header[] = new byte[16];
			int readLen = 0;
			int readTLen = 0;
			int dataLen = 0;
			
			// Loops until 16 bytes arrive, because one read may return fewer. A read of -1 at end
			// of stream stops the loop early, and the check below then drops the reply.
			while(readTLen < 16 && (readLen = in.read(header, readTLen, 16 - readTLen)) > 0)
				readTLen += readLen;
			if(readTLen < 16)
				return null;
			// The parsed header supplies the body length. A length of zero or less skips the body
			// read and returns the header alone.
			rHeader.setByte(header);
			
			dataLen = rHeader.getDataLen();
			if(dataLen > 0){
				int chunkLen = Math.min(dataLen, READ_CHUNK_SIZE);
				// The buffer starts at one chunk and grows as chunks are appended, so a large body
				// is not allocated all at once.
				ByteArrayOutputStream body = new ByteArrayOutputStream(chunkLen);
				byte chunk[] = new byte[chunkLen];
				int readPos = 0;
				readLen = 0;
				
				// Each read asks for at most 8192 bytes and never more than what remains. A body
				// of 20000 bytes takes at least three reads: 8192, 8192 and 3616. If the stream
				// ends early, the reply is dropped.
				while( (readLen = in.read(chunk, 0, Math.min(chunkLen, dataLen - readPos))) > 0 ){
					body.write(chunk, 0, readLen);
					readPos += readLen;
					if(readPos == dataLen)
						break;
				}
				if(readPos < dataLen)
					return null;
				
				// The body is attached only once all dataLen bytes have arrived.
				rHeader.setData(body.toByteArray());
				
			}
		} catch(SocketException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		return rHeader;
	}
}
