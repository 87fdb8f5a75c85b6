/*
 * Decodes a received list of titles from a little-endian block: a 4-byte count followed by fixed
 * 256-byte euc-kr text fields, stored in an array of LVCSR_Library.MAX_S_LIST_COUNT entries.
 */
package com.cylazo.diostt.lvcsr.client.model;

import com.cylazo.diostt.lvcsr.client.library.LVCSR_Library;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LVCSR_DATA_LIST extends Model {
	int ListCount = 0;
	String[] Title = new String[LVCSR_Library.MAX_S_LIST_COUNT];

	public LVCSR_DATA_LIST() {
		super();
	}

	@Override
	public void setByte(byte[] data) {
		if (data == null) {
			return;
		}

		ByteBuffer mBB = ByteBuffer.allocate(LVCSR_Library.MAX_S_LIST_COUNT * 256 + 4);
		mBB.order(ByteOrder.LITTLE_ENDIAN);
		mBB.put(data);
		mBB.position(0);

		// A larger count is clamped to the array size, and a zero or negative count leaves Title
		// untouched.
		ListCount = Math.min(mBB.getInt(), LVCSR_Library.MAX_S_LIST_COUNT);

		for (int i = 0; i < ListCount && i < Title.length; i++) {
			byte[] d = new byte[256];
			mBB.get(d);
			try {
				// Text after the first NUL byte of each field is dropped.
				Title[i] = new String(d, "euc-kr").split("\0", -1)[0];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public int getListCount() {
		return ListCount;
	}

	public void setListCount(int listCount) {
		ListCount = listCount;
	}

	public String[] getTitle() {
		return Title;
	}

	public void setTitle(String[] title) {
		Title = title;
	}
}
