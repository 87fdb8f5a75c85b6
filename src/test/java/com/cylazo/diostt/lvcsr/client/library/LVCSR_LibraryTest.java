package com.cylazo.diostt.lvcsr.client.library;

import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_RESULT.LVCSR_FAIL;
import static com.cylazo.diostt.lvcsr.client.library.LVCSR_Library.LVCSR_RESULT.LVCSR_SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_CHANNEL;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_ETHERNET;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_LIST;
import com.cylazo.diostt.lvcsr.client.model.LVCSR_DATA_RESOURCE;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LVCSR_LibraryTest {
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
		lib.Session_Destroy();
	}

	@Test
	void session() throws Exception {
		assertEquals(LVCSR_FAIL, lib.Session_Create("127.0.0.1", server.port));
		assertEquals(LVCSR_SUCCESS, lib.Session_Destroy());

		int unused;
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
		for(LVCSR_DATA_ETHERNET eth : res.getEthData()) lo |= "lo".equals(eth.getInterface());
		assertTrue(lo, "an entry named lo");
	}

	@Test
	void channel() {
		assertEquals(LVCSR_SUCCESS, lib.Channel_Open(new LVCSR_DATA_CHANNEL()));
		assertTrue(lib.getEngineNum() >= 0);
		assertEquals(LVCSR_SUCCESS, lib.Channel_Close());
		assertEquals(-1, lib.getEngineNum());

		LVCSR_DATA_CHANNEL bad = new LVCSR_DATA_CHANNEL();
		bad.setModelNum(2);
		assertEquals(LVCSR_FAIL, lib.Channel_Open(bad));
	}
}
