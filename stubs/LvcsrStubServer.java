/*
 * LvcsrStubServer: a plain stand-in for the LVCSR recognition server, not the real one.
 * The real server is a speech engine that cannot be had here. This file answers the
 * little-endian protocol that LVCSR_Library speaks, with its own model and CMS names and
 * a fixed number of shared engines, so that the library can be run and tested on loopback.
 * It recognizes no speech: it finds speech by its energy and reports each voiced stretch
 * of an utterance as a "word" numbered 1, 2, 3, ..., so every answer comes from the audio.
 *
 * Start: java stubs/LvcsrStubServer.java PORT [ENGINES]   (ENGINES defaults to 4)
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LvcsrStubServer {
	// Operand and status codes are the ordinals of LVCSR_NET_OPERAND and LVCSR_NET_STAT.
	static final int GETMODELLIST = 0, GETCMSLIST = 1, OPEN = 2, CLOSE = 3, GETCMS = 4, SETCMS = 5, GETMIDRES = 6, GETRES = 7,
			SENDDATA = 8, GETACTIVECNT = 9, GETIDLECNT = 10, GETRESOURCE = 11;
	static final int RESPONSE_OK = 1, RESPONSE_ERR_PARAM = 2, RESPONSE_ERR_EXTRA = 3;
	// LVCSR_EPD_STAT values
	static final int RECEIV_OK = 0, EPD_FOUND = 2, BPD_FOUND = 4;
	// A 10 ms frame is voiced at this RMS or above; this many unvoiced frames in a row end a word.
	static final double VOICED_RMS = 500;
	static final int WORD_GAP_FRAMES = 10;

	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final String[] MODELS = { "general-16k", "\uD55C\uAD6D\uC5B4-\uD1B5\uD654" };
	static final String[] CMS_PROFILES = { "default" };

	// One slot per engine: the channel opened on it, or null while it is idle.
	static Channel[] engines;

	/** The settings of an open channel, the connection that owns it and its recognition state. */
	static class Channel {
		Connection owner;
		int timeout, modelNum, cmsNum, sampleRate;
		byte[] cms = new byte[0];
		byte[] pending = new byte[0];	// audio bytes that don't fill a frame yet
		int frame = 0;					// number of the next frame since the channel opened
		Utterance utterance = null;		// the one in progress
		List<Utterance> ended = new ArrayList<>();	// not yet handed over by GETRES
	}

	/** A stretch from its first to its last voiced frame, with those frames' RMS summed. */
	static class Word {
		int firstFrame, lastFrame, voicedFrames;
		double rmsSum;

		Word(int frame) { firstFrame = frame; }

		void add(int frame, double rms) {
			lastFrame = frame;
			voicedFrames++;
			rmsSum += rms;
		}

		double meanRms() { return rmsSum / voicedFrames; }
	}

	static class Utterance extends Word {
		List<Word> words = new ArrayList<>();

		Utterance(int frame) { super(frame); }
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		engines = new Channel[args.length > 1 ? Integer.parseInt(args[1]) : 4];

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("LvcsrStubServer ready on 127.0.0.1:" + server.getLocalPort() + " with " + engines.length + " engines");
		System.out.flush();
		for(;;) {
			new Connection(server.accept()).start();
		}
	}

	static class Connection extends Thread {
		final Socket socket;

		Connection(Socket socket) { this.socket = socket; }

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				for(;;) {
					byte[] header = new byte[16];
					in.readFully(header);
					ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
					int operand = hb.getInt();
					hb.getInt();
					byte[] data = new byte[hb.getInt()];
					int engineNum = hb.getInt();
					in.readFully(data);

					Reply reply = handle(operand, engineNum, data);
					ByteBuffer rb = ByteBuffer.allocate(16 + reply.data.length).order(ByteOrder.LITTLE_ENDIAN);
					rb.putInt(operand).putInt(reply.stat).putInt(reply.data.length).putInt(reply.engineNum).put(reply.data);
					out.write(rb.array());
					out.flush();
				}
			} catch (IOException e) {
				// The client is gone: its engines become idle again.
			} finally {
				synchronized(engines) {
					for(int i = 0; i < engines.length; i++) {
						if(engines[i] != null && engines[i].owner == this) engines[i] = null;
					}
				}
				try { socket.close(); } catch (IOException e) { }
			}
		}

		Reply handle(int operand, int engineNum, byte[] data) {
			switch(operand) {
			case GETMODELLIST: return new Reply(RESPONSE_OK, engineNum, list(MODELS));
			case GETCMSLIST: return new Reply(RESPONSE_OK, engineNum, list(CMS_PROFILES));
			case GETACTIVECNT: return new Reply(RESPONSE_OK, engineNum, intBytes(openEngines()));
			case GETIDLECNT: return new Reply(RESPONSE_OK, engineNum, intBytes(engines.length - openEngines()));
			case GETRESOURCE: return new Reply(RESPONSE_OK, engineNum, resource());
			case OPEN: return open(engineNum, data);
			case SENDDATA: case GETMIDRES: case GETRES: case SETCMS: case GETCMS:
				Channel ch = owned(engineNum);
				if(ch == null) return new Reply(RESPONSE_ERR_PARAM, engineNum);
				return recognition(operand, engineNum, ch, data);
			case CLOSE:
				synchronized(engines) {
					if(owned(engineNum) == null) return new Reply(RESPONSE_ERR_PARAM, engineNum);
					engines[engineNum] = null;
				}
				return new Reply(RESPONSE_OK, engineNum);
			default: return new Reply(RESPONSE_ERR_PARAM, engineNum);
			}
		}

		Reply open(int engineNum, byte[] data) {
			if(data.length < 16) return new Reply(RESPONSE_ERR_PARAM, engineNum);
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			Channel ch = new Channel();
			ch.owner = this;
			ch.timeout = bb.getInt();
			ch.modelNum = bb.getInt();
			ch.cmsNum = bb.getInt();
			ch.sampleRate = bb.getInt();
			if(ch.modelNum < 0 || ch.modelNum >= MODELS.length || ch.cmsNum < 0 || ch.cmsNum >= CMS_PROFILES.length
					|| ch.timeout <= 0 || ch.sampleRate <= 0) {
				return new Reply(RESPONSE_ERR_PARAM, engineNum);
			}
			synchronized(engines) {
				for(int i = 0; i < engines.length; i++) {
					if(engines[i] == null) {
						engines[i] = ch;
						return new Reply(RESPONSE_OK, i);
					}
				}
			}
			return new Reply(RESPONSE_ERR_EXTRA, engineNum);
		}

		Reply recognition(int operand, int engineNum, Channel ch, byte[] data) {
			switch(operand) {
			case SENDDATA:
				if(data.length < 8) return new Reply(RESPONSE_ERR_PARAM, engineNum);
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				int eos = bb.getInt();
				// Only PCM (codec 0) is decoded.
				if(bb.getInt() != 0 && data.length > 8) return new Reply(RESPONSE_ERR_PARAM, engineNum);
				return new Reply(RESPONSE_OK, engineNum, intBytes(voice(ch, Arrays.copyOfRange(data, 8, data.length), eos == 1)));
			case GETMIDRES:
				StringBuilder text = new StringBuilder();
				for(int i = 1; ch.utterance != null && i <= ch.utterance.words.size(); i++) {
					text.append(i > 1 ? " " : "").append(i);
				}
				byte[] b = text.toString().getBytes(EUC_KR);
				return new Reply(RESPONSE_OK, engineNum, ByteBuffer.allocate(4 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array());
			case GETRES:
				byte[] res = results(ch.ended);
				ch.ended.clear();
				return new Reply(RESPONSE_OK, engineNum, res);
			case SETCMS:
				if(data.length == 0) return new Reply(RESPONSE_ERR_PARAM, engineNum);
				ch.cms = data;
				return new Reply(RESPONSE_OK, engineNum);
			default:
				return new Reply(RESPONSE_OK, engineNum, ch.cms);
			}
		}

		/** The channel on the given engine if this connection opened it, else null. */
		Channel owned(int engineNum) {
			synchronized(engines) {
				if(engineNum < 0 || engineNum >= engines.length) return null;
				Channel ch = engines[engineNum];
				return ch != null && ch.owner == this ? ch : null;
			}
		}
	}

	/**
	 * Cuts 16-bit LE mono PCM into 10 ms frames and follows utterances and words through them.
	 * Returns EPD_FOUND when an utterance ended in this audio, else BPD_FOUND when one began, else
	 * RECEIV_OK.
	 */
	static int voice(Channel ch, byte[] audio, boolean eos) {
		boolean began = false, ended = false;
		byte[] buf = new byte[ch.pending.length + audio.length];
		System.arraycopy(ch.pending, 0, buf, 0, ch.pending.length);
		System.arraycopy(audio, 0, buf, ch.pending.length, audio.length);
		int frameBytes = ch.sampleRate / 100 * 2;
		int pos = 0;
		for(; frameBytes > 0 && pos + frameBytes <= buf.length; pos += frameBytes, ch.frame++) {
			ByteBuffer bb = ByteBuffer.wrap(buf, pos, frameBytes).order(ByteOrder.LITTLE_ENDIAN);
			double sum = 0;
			for(int i = 0; i < frameBytes / 2; i++) {
				short s = bb.getShort();
				sum += (double) s * s;
			}
			double rms = Math.sqrt(sum / (frameBytes / 2));
			Utterance u = ch.utterance;
			if(rms >= VOICED_RMS) {
				if(u == null) {
					u = ch.utterance = new Utterance(ch.frame);
					began = true;
				}
				if(u.words.isEmpty() || ch.frame - u.lastFrame > WORD_GAP_FRAMES) u.words.add(new Word(ch.frame));
				u.add(ch.frame, rms);
				u.words.get(u.words.size() - 1).add(ch.frame, rms);
			} else if(u != null && (ch.frame - u.lastFrame) * 10 >= ch.timeout) {
				end(ch);
				ended = true;
			}
		}
		ch.pending = Arrays.copyOfRange(buf, pos, buf.length);
		if(eos && ch.utterance != null) {
			end(ch);
			ended = true;
		}
		return ended ? EPD_FOUND : began ? BPD_FOUND : RECEIV_OK;
	}

	/** Hands the utterance in progress to GETRES; its mean level in dB becomes the CMS block. */
	static void end(Channel ch) {
		ch.ended.add(ch.utterance);
		ch.cms = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) (20 * Math.log10(ch.utterance.meanRms()))).array();
		ch.utterance = null;
	}

	/**
	 * An int count, then per utterance its word count, its first and last voiced frame, and per
	 * word its number as 4 bytes of NUL-padded text, its first and last voiced frame and its mean
	 * RMS over 32768 as a float.
	 */
	static byte[] results(List<Utterance> utterances) {
		int size = 4;
		for(Utterance u : utterances) size += 12 + 16 * u.words.size();
		ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(utterances.size());
		for(Utterance u : utterances) {
			bb.putInt(u.words.size()).putInt(u.firstFrame).putInt(u.lastFrame);
			for(int i = 0; i < u.words.size(); i++) {
				Word w = u.words.get(i);
				bb.put(Arrays.copyOf(String.valueOf(i + 1).getBytes(EUC_KR), 4));
				bb.putInt(w.firstFrame).putInt(w.lastFrame).putFloat((float) (w.meanRms() / 32768));
			}
		}
		return bb.array();
	}

	static class Reply {
		final int stat, engineNum;
		final byte[] data;

		Reply(int stat, int engineNum, byte[] data) {
			this.stat = stat;
			this.engineNum = engineNum;
			this.data = data;
		}

		/** A reply with no payload. */
		Reply(int stat, int engineNum) { this(stat, engineNum, new byte[0]); }
	}

	static int openEngines() {
		synchronized(engines) {
			int n = 0;
			for(Channel ch : engines) if(ch != null) n++;
			return n;
		}
	}

	static byte[] intBytes(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/** A 256-byte slot holding the EUC-KR bytes of the text, NUL-padded. */
	static byte[] slot(String text) {
		byte[] slot = new byte[256];
		byte[] b = text.getBytes(EUC_KR);
		System.arraycopy(b, 0, slot, 0, Math.min(b.length, 255));
		return slot;
	}

	/** An int count, then one 256-byte slot per name. */
	static byte[] list(String[] names) {
		ByteBuffer bb = ByteBuffer.allocate(4 + 256 * names.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(names.length);
		for(String name : names) bb.put(slot(name));
		return bb.array();
	}

	/**
	 * A double CPU load in percent, longs for free and total physical memory and this process's
	 * used heap, an int interface count and 4 unused bytes; then per interface its 256-byte name
	 * and longs for its bandwidth (Mbit/s, as the kernel gives it), received and sent bytes.
	 */
	static byte[] resource() {
		com.sun.management.OperatingSystemMXBean os =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Runtime rt = Runtime.getRuntime();
		List<NetworkInterface> nics = new ArrayList<>();
		try {
			nics = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (IOException e) {
			// No interface list: the resource goes out with none.
		}

		ByteBuffer bb = ByteBuffer.allocate(40 + 280 * nics.size()).order(ByteOrder.LITTLE_ENDIAN);
		bb.putDouble(Math.max(0, os.getCpuLoad()) * 100);
		bb.putLong(os.getFreeMemorySize());
		bb.putLong(os.getTotalMemorySize());
		bb.putLong(rt.totalMemory() - rt.freeMemory());
		bb.putInt(nics.size());
		bb.putInt(0);
		for(NetworkInterface nic : nics) {
			String name = nic.getName();
			bb.put(slot(name));
			bb.putLong(sysValue(name, "speed"));
			bb.putLong(sysValue(name, "statistics/rx_bytes"));
			bb.putLong(sysValue(name, "statistics/tx_bytes"));
		}
		return bb.array();
	}

	/** A number from /sys/class/net/NAME/FILE, or 0 where it can't be read. */
	static long sysValue(String nic, String file) {
		try {
			return Math.max(0, Long.parseLong(Files.readString(Path.of("/sys/class/net", nic, file)).trim()));
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}
}
