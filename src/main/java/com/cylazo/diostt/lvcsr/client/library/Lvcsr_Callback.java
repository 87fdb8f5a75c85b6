/*
 * Declares the events reported to a client, each tagged with an int id: errors with a reason, a
 * start step that receives the model and CMS lists and returns the channel settings, the opened
 * engine number, RMS levels, mid and final results, start/end detection and finish.
 */
package com.cylazo.diostt.lvcsr.client.library;

import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_MID_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

public interface Lvcsr_Callback {
	
	public void onError(int id, Lvcsr_Worker.Lvcsr_Error error, String reason);
	
	public LVCSR_DATA_CHANNEL onStart(int id, LVCSR_DATA_LIST modelList, LVCSR_DATA_LIST cmsList);
	
	public void onOpenChannel(int id, int engineNum);
	
	public void onRMS(int id, int RMS);
	
	public void onMidResult(int id, LVCSR_DATA_MID_RESULT mRes);
	
	public void onResult(int id, LVCSR_RECOG_RESULT result);
	
	public void onStartPositionDetected(int id);
	
	public boolean onEndPositionDetected(int id);
	
	public void onFinish(int id);
	
}
