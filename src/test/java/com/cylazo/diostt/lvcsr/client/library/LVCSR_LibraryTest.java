/*
 * Tests LVCSR_Library against the server that StubServer runs as a separate process with four
 * engines, started once for the class and shared by every test. Each test gets a fresh library
 * with its own session, and disconnect closes its channel and session afterwards so the freed
 * engine is idle again for the next test's counts. Audio tests feed 100 ms chunks of silence or a
 * loud tone and check the end-point statuses, partial and final results that the server derives
 * from frame energy. The last test uses its own socket to check that a reply split across reads is
 * joined and that a cut reply fails.
 */
package com.cylazo.diostt.lvcsr.client.library;

import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_EPD_STAT.BPD_FOUND;
import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_EPD_STAT.EPD_FOUND;
import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_EPD_STAT.RECEIV_OK;
import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_RESULT.LVCSR_FAIL;
import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_RESULT.LVCSR_SUCCESS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CMS;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_ETHERNET;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESOURCE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESULT;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_VOICE;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_NET_HEADER;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_RECOG_RESULT;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LVCSR_LibraryTest {
	/**
	 * Engine count passed to the server; engineCounts checks the idle count against it.
	 */
	static final int ENGINES = 4;
	static StubServer server;
	LVCSR_Library lib;

	@BeforeAll
	static void startServer() throws Exception {
		server = new StubServer(ENGINES);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@BeforeEach
	void connect() {
		lib = new LVCSR_Library();
		assertEquals(LVCSR_SUCCESS, lib.Session_Create("127.0.0.1", server.port));
	}

	@AfterEach
	void disconnect() {
		// Closing the channel first frees its engine on the server before the session goes.
		lib.Channel_Close();
		lib.Session_Destroy();
	}

	// 3200-byte chunks of 16 kHz 16-bit mono PCM, as the worker sends them: 100 ms, 10 frames each.
	static final byte[] SILENCE = new byte[3200];
	static final byte[] TONE = new byte[3200];
	static {
		ByteBuffer bb = ByteBuffer.wrap(TONE).order(ByteOrder.LITTLE_ENDIAN);
		// 1600 samples of a 440 Hz sine at amplitude 8000 fill the 3200 bytes; each 10 ms frame's
		// RMS is in the thousands, far above the server's voiced threshold of 500, while every
		// SILENCE frame has RMS 0.
		for(int i = 0; i < 1600; i++) bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
	}

	/**
	 * The timeout is in milliseconds: the server ends an utterance once the frames since its last
	 * voiced frame, times 10, reach it, so 300 means 30 frames.
	 */
	void openChannel(int timeout) {
		LVCSR_DATA_CHANNEL ch = new LVCSR_DATA_CHANNEL();
		ch.setTimeout(timeout);
		assertEquals(LVCSR_SUCCESS, lib.Channel_Open(ch));
	}

	/** Sends the chunks and returns the end-point status of the last one. */
	int send(byte[]... chunks) {
		// A single non-EOS voice block serves every chunk, and the statuses of chunks before the
		// last are not checked.
		LVCSR_DATA_VOICE voice = new LVCSR_DATA_VOICE();
		for(byte[] chunk : chunks) assertEquals(LVCSR_SUCCESS, lib.Send_VoiceData(voice, chunk));
		return lib.getEPDRes();
	}

	@Test
	void session() throws Exception {
		// A second Session_Create on a session that is already open must fail; destroying it still
		// succeeds.
		assertEquals(LVCSR_FAIL, lib.Session_Create("127.0.0.1", server.port));
		assertEquals(LVCSR_SUCCESS, lib.Session_Destroy());

		int unused;
		// Binding port 0 and closing the socket yields a port on which nothing listens, so
		// connecting there fails.
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		assertEquals(LVCSR_FAIL, new LVCSR_Library().Session_Create("127.0.0.1", unused));
	}

	@Test
	void modelList() {
		assertEquals(LVCSR_SUCCESS, lib.Get_ModelList());
		LVCSR_DATA_LIST list = lib.getModelList();
		assertEquals(2, list.getListCount());
		assertEquals("general-16k", list.getTitle()[0]);
		// A non-ASCII name, which the server writes into its slot as EUC-KR bytes.
		assertEquals("\uD55C\uAD6D\uC5B4-\uD1B5\uD654", list.getTitle()[1]);
	}

	@Test
	void cmsList() {
		assertEquals(LVCSR_SUCCESS, lib.Get_CMSList());
		assertEquals(1, lib.getCMSList().getListCount());
		assertEquals("default", lib.getCMSList().getTitle()[0]);
	}

	@Test
	void engineCounts() {
		// One open channel on a 4-engine server gives 1 active and 3 idle; closing it brings back
		// 0 and 4, provided no other test still holds an engine.
		assertEquals(LVCSR_SUCCESS, lib.Channel_Open(new LVCSR_DATA_CHANNEL()));
		assertEquals(LVCSR_SUCCESS, lib.Get_Active_Engine_Cnt());
		assertEquals(LVCSR_SUCCESS, lib.Get_Idle_Engine_Cnt());
		assertEquals(1, lib.getActiveCnt());
		assertEquals(ENGINES - 1, lib.getIdleCnt());

		assertEquals(LVCSR_SUCCESS, lib.Channel_Close());
		assertEquals(LVCSR_SUCCESS, lib.Get_Active_Engine_Cnt());
		assertEquals(LVCSR_SUCCESS, lib.Get_Idle_Engine_Cnt());
		assertEquals(0, lib.getActiveCnt());
		assertEquals(ENGINES, lib.getIdleCnt());
	}

	@Test
	void systemResource() {
		assertEquals(LVCSR_SUCCESS, lib.Get_System_Resource());
		LVCSR_DATA_RESOURCE res = lib.getResourceData();
		assertTrue(res.getTotalMem() > 0);
		boolean lo = false;
		// The server lists every local interface; the loopback one is expected under the name lo,
		// as on Linux.
		for(LVCSR_DATA_ETHERNET eth : res.getEthData()) lo |= "lo".equals(eth.getInterface());
		assertTrue(lo, "an entry named lo");
	}

	@Test
	void channel() {
		assertEquals(LVCSR_SUCCESS, lib.Channel_Open(new LVCSR_DATA_CHANNEL()));
		assertTrue(lib.getEngineNum() >= 0);
		assertEquals(LVCSR_SUCCESS, lib.Channel_Close());
		// A closed channel reports engine number -1.
		assertEquals(-1, lib.getEngineNum());

		LVCSR_DATA_CHANNEL bad = new LVCSR_DATA_CHANNEL();
		// The server has only model numbers 0 and 1, so 2 is refused.
		bad.setModelNum(2);
		assertEquals(LVCSR_FAIL, lib.Channel_Open(bad));
	}

	@Test
	void voiceData() {
		// With a 300 ms timeout: silent frames 0-9 give RECEIV_OK; the tone makes frames 10-19
		// voiced and starts an utterance, BPD_FOUND; frames 20-39 are only 20 unvoiced frames,
		// short of 30, so RECEIV_OK; frame 49 is 30 frames after frame 19, so the utterance ends
		// with EPD_FOUND.
		openChannel(300);
		assertEquals(RECEIV_OK.getValue(), send(SILENCE));
		assertEquals(BPD_FOUND.getValue(), send(TONE));
		assertEquals(RECEIV_OK.getValue(), send(SILENCE, SILENCE));
		assertEquals(EPD_FOUND.getValue(), send(SILENCE));
	}

	@Test
	void midResult() {
		openChannel(500);
		// Voiced frames 0-9 and 30-39 are 21 frames apart, more than the 10-frame word gap, so the
		// open utterance has two words; 500 ms has not yet passed, so it is still in progress.
		send(TONE, SILENCE, SILENCE, TONE);
		assertEquals(LVCSR_SUCCESS, lib.Get_Mid_Result());
		assertEquals("1 2", lib.getMidRes().getMidResString());
	}

	@Test
	void finalResult() {
		openChannel(500);
		// Words at frames 0-9 and 30-39; with a 500 ms timeout the utterance ends at frame 89, 50
		// frames after 39, which falls in the ninth chunk (frames 80-89).
		send(TONE, SILENCE, SILENCE, TONE, SILENCE, SILENCE, SILENCE, SILENCE);
		assertEquals(EPD_FOUND.getValue(), send(SILENCE));
		assertEquals(LVCSR_SUCCESS, lib.Get_Recog_Result());
		LVCSR_RECOG_RESULT r = lib.getResult();
		assertEquals(1, r.getResultCount());
		assertEquals(2, r.getResultDataSize()[0]);
		assertEquals(0, r.getResultEpdDataArray()[0].getStartFrame());
		assertEquals(39, r.getResultEpdDataArray()[0].getEndFrame());
		LVCSR_DATA_RESULT[] words = r.getResultDataArray()[0];
		assertEquals("1", words[0].getW());
		assertEquals(0, words[0].getStartFrame());
		assertEquals(9, words[0].getEndFrame());
		assertEquals("2", words[1].getW());
		assertEquals(30, words[1].getStartFrame());
		assertEquals(39, words[1].getEndFrame());

		// Results are handed over once: the server clears its list of ended utterances on each
		// GETRES, so a second call returns none.
		assertEquals(LVCSR_SUCCESS, lib.Get_Recog_Result());
		assertEquals(0, lib.getResult().getResultCount());

		send(TONE);
		// An EOS block with no audio ends the utterance begun by the tone at frames 90-99 at once,
		// without waiting for the timeout.
		LVCSR_DATA_VOICE eos = new LVCSR_DATA_VOICE();
		eos.setEOS(1);
		assertEquals(LVCSR_SUCCESS, lib.Send_VoiceData(eos, null));
		assertEquals(EPD_FOUND.getValue(), lib.getEPDRes());
		assertEquals(LVCSR_SUCCESS, lib.Get_Recog_Result());
		assertEquals(1, lib.getResult().getResultCount());
		assertEquals(90, lib.getResult().getResultEpdDataArray()[0].getStartFrame());
		assertEquals(99, lib.getResult().getResultDataArray()[0][0].getEndFrame());
	}

	@Test
	void cmsData() {
		openChannel(300);
		// larger than one 8192-byte read, so the reply comes back in several
		byte[] block = new byte[20000];
		for(int i = 0; i < block.length; i++) block[i] = (byte) i;
		LVCSR_DATA_CMS cms = new LVCSR_DATA_CMS();
		cms.setData(block);
		cms.setCMSDataLen(block.length);
		// The server stores the block as sent, and GETCMS returns it unchanged.
		assertEquals(LVCSR_SUCCESS, lib.Set_CMSData(cms));
		assertEquals(LVCSR_SUCCESS, lib.Get_CMSData());
		assertArrayEquals(block, lib.getCMSData().getData());

		// The utterance ends at frame 39, 30 frames after its last voiced frame 9, and the server
		// then replaces the CMS block with one 4-byte float, the mean level in dB.
		send(TONE, SILENCE, SILENCE, SILENCE);
		assertEquals(LVCSR_SUCCESS, lib.Get_CMSData());
		assertEquals(4, lib.getCMSData().getCMSDataLen());

		cms.setData(new byte[0]);
		cms.setCMSDataLen(0);
		// The server's SETCMS handler refuses a zero-length payload.
		assertEquals(LVCSR_FAIL, lib.Set_CMSData(cms));
	}

	@Test
	void channelCallsWithoutAChannelFail() {
		LVCSR_DATA_CMS cms = new LVCSR_DATA_CMS();
		cms.setData(new byte[] { 1 });
		cms.setCMSDataLen(1);
		// No channel is open, so every channel call must fail; the server also refuses any engine
		// not owned by this connection.
		assertEquals(LVCSR_FAIL, lib.Send_VoiceData(new LVCSR_DATA_VOICE(), SILENCE));
		assertEquals(LVCSR_FAIL, lib.Get_Mid_Result());
		assertEquals(LVCSR_FAIL, lib.Get_Recog_Result());
		assertEquals(LVCSR_FAIL, lib.Set_CMSData(cms));
		assertEquals(LVCSR_FAIL, lib.Get_CMSData());
	}

	@Test
	void replyIsReadWholeFromPiecesAndACutReplyFails() throws Exception {
		// an active engine count of 3, sent in pieces ending at these offsets, one connection each
		LVCSR_NET_HEADER h = new LVCSR_NET_HEADER();
		// A 16-byte header plus a 4-byte little-endian 3 makes a 20-byte reply.
		h.setOerand(LVCSR_Library.LVCSR_NET_OPERAND.GETACTIVECNT.getValue());
		h.setStat(LVCSR_Library.LVCSR_NET_STAT.RESPONSE_OK.getValue());
		h.setData(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(3).array());
		byte[] reply = h.getByte();
		// Pieces ending at 6 and then 20 make a whole reply in two sends; 8 and 18 stop short of
		// 20 before the socket closes.
		int[][] connections = { { 6, 20 }, { 8 }, { 18 } };
		try (ServerSocket ss = new ServerSocket(0)) {
			new Thread(() -> {
				for(int[] pieces : connections) {
					try (Socket s = ss.accept()) {
						// Disabling the send delay, together with the 200 ms sleeps, makes each
						// piece arrive at the client separately.
						s.setTcpNoDelay(true);
						// Consumes the request header before answering.
						s.getInputStream().read(new byte[16]);
						int from = 0;
						for(int to : pieces) {
							s.getOutputStream().write(reply, from, to - from);
							from = to;
							Thread.sleep(200);
						}
					} catch (Exception e) {
						return;
					}
				}
			}).start();
			for(int[] pieces : connections) {
				LVCSR_Library c = new LVCSR_Library();
				assertEquals(LVCSR_SUCCESS, c.Session_Create("127.0.0.1", ss.getLocalPort()));
				// Only the connection that received all 20 bytes succeeds and reads the count 3.
				assertEquals(pieces.length == 2 ? LVCSR_SUCCESS : LVCSR_FAIL, c.Get_Active_Engine_Cnt());
				if(pieces.length == 2) assertEquals(3, c.getActiveCnt());
				c.Session_Destroy();
			}
		}
	}
}
