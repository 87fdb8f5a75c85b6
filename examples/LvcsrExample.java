/*
 * The library's example: server status through LVCSR_Library, then a whole recognition of a raw
 * PCM file (16 kHz, 16-bit, mono) through Lvcsr_Worker.
 *
 * Run after `mvn -B package -DskipTests`:
 *   java -cp target/classes examples/LvcsrExample.java HOST PORT PCMFILE
 */

import com.cylazo.diostt.lvcsr.client.library.AudioReader;
import com.cylazo.diostt.lvcsr.client.library.LVCSR_Library;
import com.cylazo.diostt.lvcsr.client.library.Lvcsr_Callback;
import com.cylazo.diostt.lvcsr.client.library.Lvcsr_Worker;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_ETHERNET;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_MID_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESOURCE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

import java.io.FileInputStream;
import java.io.IOException;

public class LvcsrExample {

	/**
	 * Expects host, port and PCM file path in that order; a missing argument or a non-numeric port
	 * throws before any connection is made.
	 */
	public static void main(String[] args) {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String pcmFile = args[2];

		// 1. server status
		LVCSR_Library lib = new LVCSR_Library();
		// check turns any non-success result into an IllegalStateException, so the first failing
		// call skips every later one and lands in the catch, which destroys the session and exits
		// with status 1.
		try {
			check(lib.Session_Create(host, port), "Session_Create");
			check(lib.Get_ModelList(), "Get_ModelList");
			// The getters return what the preceding Get_ call stored in lib, so each print has to
			// follow its own query.
			printList("models", lib.getModelList());
			check(lib.Get_CMSList(), "Get_CMSList");
			printList("CMS", lib.getCMSList());
			check(lib.Get_Active_Engine_Cnt(), "Get_Active_Engine_Cnt");
			check(lib.Get_Idle_Engine_Cnt(), "Get_Idle_Engine_Cnt");
			// Both counts were fetched by the two calls just above; this line only reads them back
			// from lib.
			System.out.println("engines: " + lib.getActiveCnt() + " active, " + lib.getIdleCnt() + " idle");
			check(lib.Get_System_Resource(), "Get_System_Resource");
			LVCSR_DATA_RESOURCE res = lib.getResourceData();
			System.out.printf("CPU %.1f%%, memory %d of %d bytes free, server process %d bytes%n",
					res.getCPUUsage(), res.getAvailableMem(), res.getTotalMem(), res.getProcessMem());
			// One line per network interface reported in the resource block.
			for(LVCSR_DATA_ETHERNET eth : res.getEthData()) {
				System.out.println("  " + eth.getInterface() + ": bandwidth " + eth.getBandwidth()
						+ ", received " + eth.getRecvByte() + ", sent " + eth.getSendByte());
			}
			check(lib.Session_Destroy(), "Session_Destroy");
		} catch (IllegalStateException e) {
			System.out.println(e.getMessage());
			lib.Session_Destroy();
			System.exit(1);
		}

		// 2. recognition
		Lvcsr_Worker worker = new Lvcsr_Worker();
		// Reader and callback must both be set before RecogStart, which returns false when either
		// is missing.
		worker.setAudioReader(new PcmFileReader(pcmFile));
		worker.setCallback(new PrintingCallback());
		// The same server the status session used; that session is already destroyed by this
		// point.
		if(!worker.RecogStart(host, port)) {
			System.out.println("RecogStart failed");
			System.exit(1);
		}
		// The closing message is printed only after waiting() returns.
		worker.waiting();
		System.out.println("recognition finished");
	}

	static void check(LVCSR_Library.LVCSR_RESULT result, String call) {
		if(result != LVCSR_Library.LVCSR_RESULT.LVCSR_SUCCESS) throw new IllegalStateException(call + " failed");
	}

	/**
	 * Prints only the first getListCount() titles, numbered from 0; these are the indices that the
	 * model and CMS numbers chosen in onStart refer to.
	 */
	static void printList(String what, LVCSR_DATA_LIST list) {
		System.out.println(what + ":");
		for(int i = 0; i < list.getListCount(); i++) System.out.println("  " + i + ": " + list.getTitle()[i]);
	}

	/** Reads a raw 16-bit PCM file. */
	static class PcmFileReader implements AudioReader {
		final String path;
		FileInputStream in = null;

		PcmFileReader(String path) { this.path = path; }

		/**
		 * A missing or unreadable file is reported as false instead of being thrown.
		 */
		public boolean onOpen() {
			try {
				in = new FileInputStream(path);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Passes on the count from InputStream.read, which is -1 at end of file; a read error maps
		 * to -2 so it stays distinct from end of file.
		 */
		public int onFetch(byte[] buf) {
			try {
				return in.read(buf);
			} catch (IOException e) {
				return -2;
			}
		}

		/**
		 * Always PCM, so the file must hold raw samples with no container header.
		 */
		public LVCSR_Library.LVCSR_TYPE_CODEC onCheckAudioType() {
			return LVCSR_Library.LVCSR_TYPE_CODEC.PCM;
		}

		/**
		 * Closes only if onOpen got as far as opening the stream; a close error is printed, not
		 * thrown.
		 */
		public void onClose() {
			try {
				if(in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Prints each event of the recognition. */
	static class PrintingCallback implements Lvcsr_Callback {
		public void onError(int id, Lvcsr_Worker.Lvcsr_Error error, String reason) {
			System.out.println("[" + id + "] error " + error + ": " + reason);
		}

		/**
		 * Picks the first model and the first CMS entry, the same ones printed here; indexing [0]
		 * relies on both lists having at least one entry.
		 */
		public LVCSR_DATA_CHANNEL onStart(int id, LVCSR_DATA_LIST models, LVCSR_DATA_LIST cms) {
			System.out.println("[" + id + "] start with model " + models.getTitle()[0] + ", CMS " + cms.getTitle()[0]);
			LVCSR_DATA_CHANNEL channel = new LVCSR_DATA_CHANNEL();
			channel.setModelNum(0);
			channel.setCMSNum(0);
			return channel;
		}

		public void onOpenChannel(int id, int engineNum) {
			System.out.println("[" + id + "] channel open on engine " + engineNum);
		}

		public void onRMS(int id, int rms) {
			System.out.println("[" + id + "] level " + rms);
		}

		public void onMidResult(int id, LVCSR_DATA_MID_RESULT res) {
			System.out.println("[" + id + "] so far: " + res.getMidResString());
		}

		/**
		 * Each of the getResultCount() results prints as one line, with its words joined by single
		 * spaces and the trailing space trimmed.
		 */
		public void onResult(int id, LVCSR_RECOG_RESULT result) {
			for(int i = 0; i < result.getResultCount(); i++) {
				StringBuilder text = new StringBuilder();
				for(LVCSR_DATA_RESULT word : result.getResultDataArray()[i]) text.append(word.getW()).append(' ');
				System.out.println("[" + id + "] result: " + text.toString().trim());
			}
		}

		public void onStartPositionDetected(int id) {
			System.out.println("[" + id + "] speech starts");
		}

		public boolean onEndPositionDetected(int id) {
			System.out.println("[" + id + "] speech ends");
			return true;
		}

		public void onFinish(int id) {
			System.out.println("[" + id + "] finished");
		}
	}
}
