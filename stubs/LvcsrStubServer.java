/*
 * LvcsrStubServer: a plain stand-in for the LVCSR recognition server, not the real one.
 * The real server is a speech engine that cannot be had here. This file answers the
 * little-endian protocol that LVCSR_Library speaks, with its own model and CMS names and
 * a fixed number of shared engines, so that the library can be run and tested on loopback.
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
import java.util.Collections;
import java.util.List;

public class LvcsrStubServer {
	// Operand and status codes are the ordinals of LVCSR_NET_OPERAND and LVCSR_NET_STAT.
	static final int GETMODELLIST = 0, GETCMSLIST = 1, OPEN = 2, CLOSE = 3, GETACTIVECNT = 9, GETIDLECNT = 10, GETRESOURCE = 11;
	static final int RESPONSE_OK = 1, RESPONSE_ERR_PARAM = 2, RESPONSE_ERR_EXTRA = 3;

	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final String[] MODELS = { "general-16k", "\uD55C\uAD6D\uC5B4-\uD1B5\uD654" };
	static final String[] CMS_PROFILES = { "default" };

	// One slot per engine: the channel opened on it, or null while it is idle.
	static Channel[] engines;

	/** The settings of an open channel and the connection that owns it. */
	static class Channel {
		Connection owner;
		int timeout, modelNum, cmsNum, sampleRate;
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
			case CLOSE:
				synchronized(engines) {
					if(owned(engineNum) == null) return new Reply(RESPONSE_ERR_PARAM, engineNum, new byte[0]);
					engines[engineNum] = null;
				}
				return new Reply(RESPONSE_OK, engineNum, new byte[0]);
			default: return new Reply(RESPONSE_ERR_PARAM, engineNum, new byte[0]);
			}
		}

		Reply open(int engineNum, byte[] data) {
			if(data.length < 16) return new Reply(RESPONSE_ERR_PARAM, engineNum, new byte[0]);
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			Channel ch = new Channel();
			ch.owner = this;
			ch.timeout = bb.getInt();
			ch.modelNum = bb.getInt();
			ch.cmsNum = bb.getInt();
			ch.sampleRate = bb.getInt();
			if(ch.modelNum < 0 || ch.modelNum >= MODELS.length || ch.cmsNum < 0 || ch.cmsNum >= CMS_PROFILES.length
					|| ch.timeout <= 0 || ch.sampleRate <= 0) {
				return new Reply(RESPONSE_ERR_PARAM, engineNum, new byte[0]);
			}
			synchronized(engines) {
				for(int i = 0; i < engines.length; i++) {
					if(engines[i] == null) {
						engines[i] = ch;
						return new Reply(RESPONSE_OK, i, new byte[0]);
					}
				}
			}
			return new Reply(RESPONSE_ERR_EXTRA, engineNum, new byte[0]);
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

	static class Reply {
		final int stat, engineNum;
		final byte[] data;

		Reply(int stat, int engineNum, byte[] data) {
			this.stat = stat;
			this.engineNum = engineNum;
			this.data = data;
		}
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
