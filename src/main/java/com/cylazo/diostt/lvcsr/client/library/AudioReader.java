package com.cylazo.diostt.lvcsr.client.library;

/**
 * Audio input source. The codec from onCheckAudioType is PCM, SPX or MP3. Their getValue results
 * are their declaration positions: 0, 1 and 2.
 */
public interface AudioReader {
/*
 *	----------------------------------------------------
 *	Description : Open audio input data
 *	Parameters  : 
 *	Remarks     : 
 *	Return      : 
 *			true : success
 *			false : fail
 *	----------------------------------------------------
 */	
	public boolean onOpen();
	
/*
 *	----------------------------------------------------
 *	Description : Read audio input data
 *	Parameters  : 
 *				buf : audio input buffer
 *	Remarks     : 
 *	Return      : read size
 *	----------------------------------------------------
 */	
	public int onFetch(byte[] buf);
	
/*
 *	----------------------------------------------------
 *	Description : Check audio input data type
 *	Parameters  : 
 *	Remarks     : 
 *	Return      : audio input data type
 *	----------------------------------------------------
 */
	public LVCSR_Library.LVCSR_TYPE_CODEC onCheckAudioType();
	
/*
 *	----------------------------------------------------
 *	Description : Close audio input data
 *	Parameters  : 
 *	Remarks     : 
 *	Return      : 
 *	----------------------------------------------------
 */
	public void onClose();

}
