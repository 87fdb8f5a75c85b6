/*
 * Checks the little-endian byte layouts of the model classes directly, without a server. It covers
 * what the header and request blocks write, and how the result, partial result, list and resource
 * parsers read their bytes. Counts or lengths larger than the bytes that follow must throw
 * BufferUnderflowException, and all-NUL text fields must decode as empty text.
 */
package com.cylazo.diostt.lvcsr.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cylazo.diostt.lvcsr.client.library.LVCSR_Library;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** The byte layouts that every call of LVCSR_Library rests on. */
class LVCSR_ModelTest {

	/**
	 * Every protocol field is little-endian, so expected byte arrays are built that way.
	 */
	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	void headerTakesDataLenFromItsPayloadAndReadsItsOwnLayoutBack() {
		LVCSR_NET_HEADER h = new LVCSR_NET_HEADER();
		h.setOerand(8);
		h.setStat(0);
		h.setEngineNum(3);
		// getByte ignores this 99 and writes the payload length 3, so the packet is 16 header
		// bytes plus 3.
		h.setDataLen(99);
		h.setData(new byte[] { 1, 2, 3 });
		byte[] packet = h.getByte();
		assertEquals(19, packet.length);
		// Header fields in order: operand, stat, data length, engine number, the same order the
		// server parses.
		assertArrayEquals(le(16).putInt(8).putInt(0).putInt(3).putInt(3).array(), java.util.Arrays.copyOf(packet, 16));

		LVCSR_NET_HEADER r = new LVCSR_NET_HEADER();
		r.setByte(packet);
		assertEquals(8, r.getOerand());
		assertEquals(3, r.getDataLen());
		assertEquals(3, r.getEngineNum());
	}

	@Test
	void blocksWriteTheirFieldsInProtocolOrder() {
		LVCSR_DATA_CHANNEL ch = new LVCSR_DATA_CHANNEL();
		ch.setTimeout(700);
		ch.setModelNum(1);
		// Channel block: timeout, model number, CMS number, then a sample rate that defaults to
		// 16000.
		assertArrayEquals(le(16).putInt(700).putInt(1).putInt(0).putInt(16000).array(), ch.getByte());

		LVCSR_DATA_VOICE v = new LVCSR_DATA_VOICE();
		v.setEOS(1);
		v.setCodecType(LVCSR_Library.LVCSR_TYPE_CODEC.MP3.getValue());
		// Voice block: EOS flag, then codec code, which is 2 for MP3.
		assertArrayEquals(le(8).putInt(1).putInt(2).array(), v.getByte());
	}

	@Test
	void recogResultRefusesCountsItsBytesCannotHold() {
		LVCSR_RECOG_RESULT r = new LVCSR_RECOG_RESULT();
		// A count of 2 needs at least 2 times 12 bytes of result header, but only 12 bytes remain.
		assertThrows(BufferUnderflowException.class, () -> r.setByte(le(16).putInt(2).array()));
		// one result claiming two words with room for one
		assertThrows(BufferUnderflowException.class, () -> r.setByte(le(32).putInt(1).putInt(2).array()));
		// A negative word count must also throw rather than yield an empty word array.
		assertThrows(BufferUnderflowException.class, () -> r.setByte(le(16).putInt(1).putInt(-1).array()));

		// Valid case in 32 bytes: count 1, then word count 1 and frames 5 to 9, then one 16-byte
		// word made of 4 text bytes, two frame ints and a float score.
		ByteBuffer one = le(32).putInt(1).putInt(1).putInt(5).putInt(9);
		one.put(new byte[] { '7', 0, 0, 0 }).putInt(5).putInt(9).putFloat(0.25f);
		r.setByte(one.array());
		assertEquals(1, r.getResultCount());
		assertEquals(9, r.getResultEpdDataArray()[0].getEndFrame());
		assertEquals("7", r.getResultDataArray()[0][0].getW());
		assertEquals(0.25f, r.getResultDataArray()[0][0].getCMScore());
	}

	@Test
	void midResultRefusesALengthPastItsBytes() {
		LVCSR_DATA_MID_RESULT m = new LVCSR_DATA_MID_RESULT();
		// Length 3 with only 2 bytes after it.
		assertThrows(BufferUnderflowException.class, () -> m.setByte(le(6).putInt(3).array()));
		// The trailing NUL within the 4 counted bytes is dropped from the text.
		m.setByte(le(8).putInt(4).put(new byte[] { '1', ' ', '2', 0 }).array());
		assertEquals("1 2", m.getMidResString());
	}

	@Test
	void listCapsItsCountAtTheSlotsItHas() {
		LVCSR_DATA_LIST l = new LVCSR_DATA_LIST();
		// Claims 1000 entries but holds exactly MAX_S_LIST_COUNT 256-byte slots, each marked 'a'
		// at its first byte; the count is cut down to the number of slots.
		ByteBuffer bb = le(4 + 256 * LVCSR_Library.MAX_S_LIST_COUNT).putInt(1000);
		for(int i = 0; i < LVCSR_Library.MAX_S_LIST_COUNT; i++) bb.put(i * 256 + 4, (byte) 'a');
		l.setByte(bb.array());
		assertEquals(LVCSR_Library.MAX_S_LIST_COUNT, l.getListCount());
		assertEquals("a", l.getTitle()[0]);
	}

	@Test
	void allNulTextFieldsDecodeAsEmptyText() {
		LVCSR_DATA_RESULT w = new LVCSR_DATA_RESULT();
		w.setByte(new byte[16]);
		assertEquals("", w.getW());

		LVCSR_DATA_MID_RESULT m = new LVCSR_DATA_MID_RESULT();
		m.setByte(le(8).putInt(4).array());
		assertEquals("", m.getMidResString());

		LVCSR_DATA_LIST l = new LVCSR_DATA_LIST();
		l.setByte(le(4 + 256).putInt(1).array());
		assertEquals("", l.getTitle()[0]);

		LVCSR_DATA_RESOURCE r = new LVCSR_DATA_RESOURCE();
		// A 40-byte head with the interface count 1 at offset 32, then one 280-byte entry: a
		// 256-byte name and three longs.
		r.setByte(le(40 + 280).putInt(32, 1).array());
		assertEquals("", r.getEthData().get(0).getInterface());
	}
}
