package com.cylazo.diostt.lvcsr.client.library;

import com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_TYPE_CODEC;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CMS;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_MID_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_VOICE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_RESULT.LVCSR_SUCCESS;

/**
 * This class controls from connect to the LVCSR server to disconnect.
 *
 */

public class Lvcsr_Worker {
	/**
	 * These are error codes passed to Lvcsr_Callback.onError together with the worker ID and a
	 * message.
	 */
	public static enum Lvcsr_Error {
		eERROR_CONNECT,		// Fail LVCSR Server Connect. Please check the network connection between the system and the server
		eERROR_MODELLIST,
		eERROR_CANNOTOPEN,
		eERROR_AUDIODATA,	//Fail Callback Audio Data
		eERROR_CLASSSETTING,
		eERROR_SERVER,
	}
	//user worker instance
	private worker					mWorker = null;
	//callback class
	private Lvcsr_Callback			mCallback = null;
	//audio data reading class
	private AudioReader				mAudioReader = null;
	//CMS File path
	private String					mCMSFilePath = "./";

	/**
	 * Configure the callback functions
	 * @param callback user result callback class
	 * @return void
	 */
	public void setCallback(Lvcsr_Callback callback) {
		mCallback = callback;
	}

	/**
	 * Configure the audio reader class
	 * @param audioReader AudioReader instance
	 * @return void
	 */
	public void setAudioReader(AudioReader audioReader) {
		mAudioReader = audioReader;
	}
	/**
	 * Set the CMS database file path.
	 * The file is read before recognition and written when CMS data is received.
	 * Default value is "./"
	 * @param cmsPath CMS database file path
	 * @return void
	 */
	public void setCMSFilePath(String cmsPath) {
		mCMSFilePath = cmsPath;
	}
	/**
	 * start the STT server connection and
	 * send the audio data to server.
	 *
	 * @param ip server ip
	 * @param port server port
	 * @param id client ID
	 * @return true: success, false: fail
	 */
	public boolean RecogStart(String ip, int port, int id) {
		// Both the callback and the audio reader must be set. Their values are copied into the
		// worker at start, so setters called later do not affect a running worker.
		if(mCallback == null) return false;
		if(mAudioReader == null) return false;

		// Each call replaces mWorker, so waiting and RecogStop act only on the newest worker.
		mWorker = new worker();
		mWorker.mServerIP = ip;
		mWorker.mServerPort = port;
		mWorker.mCallback = mCallback;
		mWorker.mAudioReader = mAudioReader;
		mWorker.mCMSFilePath = mCMSFilePath;
		mWorker.mWorkerID = id;

		mWorker.start();
		return true;
	}
	/**
	 * start the STT server connection and
	 * send the audio data to server.
	 * ID == 0.
	 * @param ip server ip
	 * @param port server port
	 * @return true: success, false: fail
	 */
	public boolean RecogStart(String ip, int port) {
		return this.RecogStart(ip, port, 0);
	}
	/**
	 * waiting for work finish
	 * @return void
	 */
	public void waiting() {
		if(mWorker != null) {
			try {
				mWorker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stop the STT server connection and
	 * to send the audio data to server.
	 *
	 * @return true: success, false: fail
	 */
	public boolean RecogStop() {
		if(mWorker == null) return true;
		Thread.State threadState = mWorker.getState();
		// A worker that never started or has already finished needs no stop or join.
		if(threadState == Thread.State.NEW) return true;
		if(threadState == Thread.State.TERMINATED) return true;

		// The flag is checked only at the top of the loop, so a blocking onFetch delays the stop.
		mWorker.isStop = true;
		try {
			mWorker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * LVCSR worker
	 *
	 */

	private class worker extends Thread {
		//Callback Class and AudioReader Instance
		private Lvcsr_Callback			mCallback = null;
		private AudioReader				mAudioReader = null;
		//CMS Path
		private String					mCMSFilePath = null;
		//etc
		private String					mServerIP = null;
		private int 					mServerPort = 0;
		private volatile boolean		isStop = false;
		private int						mWorkerID = 0;

		@Override
		public void run() {
			//expiry date
			String expiredDateStr = "2016-11-30";
			String reg_time = expiredDateStr;
			Date now_time = new Date();
			String begin_time = null;

			Date expdate;
			try {
				SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd");
				expdate = Format.parse(reg_time);
				begin_time = Format.format(now_time);
				// Formatting and re-parsing drops the time of day, so the comparison is by whole
				// calendar day.
				now_time = Format.parse(begin_time);
			}catch (Exception e){
				expdate = null;
			}


			// Once today's date is on or after the expiry date, run returns here without opening
			// the reader or calling any callback, including onError and onFinish. If parsing
			// fails, expdate is null and this check is skipped.
			if(expdate!=null && now_time.getTime() >= expdate.getTime()) return;

			//local vars
			int epdRet = 0;
			//vars for LVCSR Client
			LVCSR_DATA_LIST				modelList = null;
			LVCSR_DATA_LIST				cmsList = null;

			//pointer NULL Check
			if(mCallback == null) return;
			if(mAudioReader == null) {
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_CLASSSETTING, "AudioReader Class is NULL");
				return;
			}

			//Audio Data Open and Check
			if(mAudioReader.onOpen()==false) {
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_CANNOTOPEN, "AudioReader Data Open Fail");
				return;
			}

			//setup LVCSR Client and Connect the LVCSR server
			LVCSR_Library lvcsrClient = new LVCSR_Library();
			LVCSR_Library.LVCSR_RESULT res = lvcsrClient.Session_Create(mServerIP, mServerPort);
			if(res != LVCSR_SUCCESS) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_CONNECT, "Connect Fail : " + mServerIP + ":" + mServerPort);
				return;
			}

			//Get list of server PCM models
			res = lvcsrClient.Get_ModelList();
			if(res != LVCSR_SUCCESS) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_MODELLIST, "Get Model List Fail");
				return;
			}

			//check list
			modelList = lvcsrClient.getModelList();
			if(modelList == null) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_MODELLIST, "Get Model List Fail, Data null");
				return;
			}

			//Get list of server CMS models
			res = lvcsrClient.Get_CMSList();
			if(res != LVCSR_SUCCESS) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Get CMS List Fail");
				return;
			}

			//check list
			cmsList = lvcsrClient.getCMSList();
			if(cmsList == null) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Get CMS List Fail, Data null");
				return;
			}

			//select server channel info. choice the PCM/CMS models and close talking or open talking mode
			LVCSR_DATA_CHANNEL channelInfo = mCallback.onStart(mWorkerID, modelList, cmsList);
			// A null channel from onStart aborts quietly, with no onError call.
			if(channelInfo == null) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				return;
			}

			//Open Channel
			res = lvcsrClient.Channel_Open(channelInfo);
			if(res != LVCSR_SUCCESS) {
				lvcsrClient.Session_Destroy();
				mAudioReader.onClose();
				mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Channel Open Error");
				return;
			}
			//report the number of engines
			mCallback.onOpenChannel(mWorkerID, lvcsrClient.getEngineNum());

			//setup cms file
			if(mCMSFilePath != null) {
				// An existing, non-empty CMS file is sent to the server before the first audio
				// chunk. The same path is overwritten whenever the server returns CMS data at an
				// end point.
				File	CMSFile = new File(mCMSFilePath);
				if	(CMSFile.exists() && CMSFile.length() > 0) {
					try {
						FileInputStream fis = new FileInputStream(CMSFile);
						int fileSize = (int)CMSFile.length();
						byte[] cmsData = new byte[fileSize];
						fis.read(cmsData);

						LVCSR_DATA_CMS cmsDataC = new LVCSR_DATA_CMS();
						cmsDataC.setData(cmsData);
						cmsDataC.setCMSDataLen(cmsData.length);
						lvcsrClient.Set_CMSData(cmsDataC);

						fis.close();
						CMSFile = null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			LVCSR_DATA_VOICE pcmHeader = new LVCSR_DATA_VOICE();
			pcmHeader.setEOS(0);
			LVCSR_TYPE_CODEC codec = mAudioReader.onCheckAudioType();
			// If the reader reports no codec, PCM is assumed.
			if(codec==null) codec = LVCSR_TYPE_CODEC.PCM;
			pcmHeader.setCodecType(codec.getValue());
			//total bytes read, used to pace mid result requests
			int totalReadLen = 0;

			boolean				speechFlag = false;
			//request recog
			for(;isStop==false;) {
				byte[] audioBuf = new byte[3200];
				int readLen = mAudioReader.onFetch(audioBuf);
				if(readLen > 0) {
					totalReadLen += readLen;
					//sent the audio data
					byte[] audioData = new byte[readLen];
					System.arraycopy(audioBuf, 0, audioData, 0, readLen);
					// If sending fails, this path closes the reader and returns without onFinish.
					if(lvcsrClient.Send_VoiceData(pcmHeader, audioData) != LVCSR_SUCCESS) {
						lvcsrClient.Channel_Close();
						lvcsrClient.Session_Destroy();
						mAudioReader.onClose();
						mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Send Audio Data Error");
						return;
					}
					//check the epd flag
					epdRet = lvcsrClient.getEPDRes();

					if(epdRet == LVCSR_Library.LVCSR_EPD_STAT.EPD_FOUND.getValue()) {
						//Get CMS data
						if(lvcsrClient.Get_CMSData()==LVCSR_SUCCESS){
							LVCSR_DATA_CMS cmsGetData = lvcsrClient.getCMSData();
							if(cmsGetData!=null && cmsGetData.getCMSDataLen()>0) {
								byte[] data = cmsGetData.getData();
								if(data!=null && mCMSFilePath != null) {
									File	CMSFile = new File(mCMSFilePath);
									try {
										FileOutputStream fos = new FileOutputStream(CMSFile);
										fos.write(cmsGetData.getData());
										fos.close();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									CMSFile = null;
								}
							}
						}
						//Get final result
						if(lvcsrClient.Get_Recog_Result() != LVCSR_SUCCESS) {
							lvcsrClient.Channel_Close();
							lvcsrClient.Session_Destroy();
							mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Get Recog Text Data Error");
							break;
						}

						LVCSR_RECOG_RESULT result = lvcsrClient.getResult();
						if(result == null) {
							lvcsrClient.Channel_Close();
							lvcsrClient.Session_Destroy();
							mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_SERVER, "Get Recog Text Data Error");
							break;
						}

						mCallback.onResult(mWorkerID, result);
						// Resetting the flag lets the next BPD_FOUND call onStartPositionDetected
						// again.
						speechFlag = false;
						//epd event call
						if(mCallback.onEndPositionDetected(mWorkerID) == false) break;

					} else {
						//epd event call
						if(epdRet == LVCSR_Library.LVCSR_EPD_STAT.BPD_FOUND.getValue()) {
							if(speechFlag == false) {
								//onStartPositionDetected
								mCallback.onStartPositionDetected(mWorkerID);
							}
							speechFlag = true;
						}
						// A mid result is requested only when the running byte total is a multiple
						// of 1600. With full 3200-byte reads every chunk qualifies. After a
						// 1000-byte read (for example 6400 to 7400), requests stop until a later
						// short read brings the total back onto a multiple.
						if(speechFlag && totalReadLen % 1600 == 0 && totalReadLen != 0) {
							//Get mid result
							if(lvcsrClient.Get_Mid_Result()==LVCSR_SUCCESS) {
								LVCSR_DATA_MID_RESULT midRes = lvcsrClient.getMidRes();
								if(midRes!=null) mCallback.onMidResult(mWorkerID, midRes);
							}
						}
					}
					//report the RMS level of the audio data
					ByteBuffer bb = ByteBuffer.allocate(readLen);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.put(audioData);
					bb.position(0);
					long sum = 0;
					for	(int i = 0; i < (readLen/2); i++) {
						short d = bb.getShort();
						// The long holds the sum safely: 321 samples at most 32768 squared each is
						// about 3.4e11.
						sum	+= Math.pow(d, 2);
						if(i%320==0 && i!=0) {
							// A block of all-zero samples gives log10(0), which is negative
							// infinity, and the int cast turns that into Integer.MIN_VALUE.
							double rms	= 10 * Math.log10(sum);
							mCallback.onRMS(mWorkerID, (int)rms);
							sum = 0;
						}
					}

				} else if(readLen == 0) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if(readLen == -1){
					break;
				} else {
					mCallback.onError(mWorkerID, Lvcsr_Error.eERROR_AUDIODATA, "Get Audio Data Error");
					break;
				}
			}

			//End Get result
			if(epdRet != LVCSR_Library.LVCSR_EPD_STAT.EPD_FOUND.getValue()) {
				pcmHeader.setEOS(1);
				if(lvcsrClient.Send_VoiceData(pcmHeader, null) == LVCSR_SUCCESS) {
					if(lvcsrClient.Get_Recog_Result() == LVCSR_SUCCESS) {
						LVCSR_RECOG_RESULT result = lvcsrClient.getResult();
						if(result != null) {
							mCallback.onResult(mWorkerID, result);
						}
					}
				}
			}
			//close and release all
			mAudioReader.onClose();
			//Finish all
			mCallback.onFinish(mWorkerID);
			//Close the channel of the STTServer
			lvcsrClient.Channel_Close();
			//Close and release the connection instance
			lvcsrClient.Session_Destroy();

			// This thread was created without a Runnable, so Thread.run does nothing here.
			super.run();
		}

	}
}
