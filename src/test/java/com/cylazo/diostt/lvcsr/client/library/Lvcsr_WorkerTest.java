/*
 * Tests Lvcsr_Worker with a reader and a callback that only record which of their methods run. One
 * test expects a recognition started with an extra argument of 7 to finish without calling either
 * of them. The other expects RecogStart to refuse when the callback or the audio reader is
 * missing.
 */
package com.cylazo.diostt.lvcsr.client.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_MID_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class Lvcsr_WorkerTest {
	/**
	 * Synchronized, so records made from any thread go into one ordered list.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	final AudioReader reader = new AudioReader() {
		public boolean onOpen() { calls.add("onOpen"); return true; }
		// Returns -1 at once, as an exhausted stream would.
		public int onFetch(byte[] buf) { calls.add("onFetch"); return -1; }
		public LVCSR_Library.LVCSR_TYPE_CODEC onCheckAudioType() { return LVCSR_Library.LVCSR_TYPE_CODEC.PCM; }
		public void onClose() { calls.add("onClose"); }
	};

	final Lvcsr_Callback callback = new Lvcsr_Callback() {
		public void onError(int id, Lvcsr_Worker.Lvcsr_Error error, String reason) { calls.add("onError"); }
		public LVCSR_DATA_CHANNEL onStart(int id, LVCSR_DATA_LIST models, LVCSR_DATA_LIST cms) {
			calls.add("onStart");
			return new LVCSR_DATA_CHANNEL();
		}
		public void onOpenChannel(int id, int engineNum) { calls.add("onOpenChannel"); }
		public void onRMS(int id, int rms) { calls.add("onRMS"); }
		public void onMidResult(int id, LVCSR_DATA_MID_RESULT res) { calls.add("onMidResult"); }
		public void onResult(int id, LVCSR_RECOG_RESULT result) { calls.add("onResult"); }
		public void onStartPositionDetected(int id) { calls.add("onStartPositionDetected"); }
		public boolean onEndPositionDetected(int id) { calls.add("onEndPositionDetected"); return true; }
		public void onFinish(int id) { calls.add("onFinish"); }
	};

	@Test
	void recognitionEndsUntouchedPastTheExpiryDate() throws Exception {
		try (StubServer server = new StubServer(4)) {
			Lvcsr_Worker worker = new Lvcsr_Worker();
			worker.setCallback(callback);
			worker.setAudioReader(reader);
			// RecogStart still returns true here, and calls is read only after waiting() returns.
			assertTrue(worker.RecogStart("127.0.0.1", server.port, 7));
			worker.waiting();
			// An empty list means neither the reader nor the callback was touched, not even onOpen
			// or onFinish.
			assertEquals(Collections.emptyList(), calls);
		}
	}

	@Test
	void recogStartNeedsACallbackAndAnAudioReader() {
		Lvcsr_Worker worker = new Lvcsr_Worker();
		worker.setAudioReader(reader);
		// Only the audio reader is set, so RecogStart must return false.
		assertFalse(worker.RecogStart("127.0.0.1", 1));

		worker = new Lvcsr_Worker();
		worker.setCallback(callback);
		// Only the callback is set, so RecogStart again must return false.
		assertFalse(worker.RecogStart("127.0.0.1", 1));
	}
}
