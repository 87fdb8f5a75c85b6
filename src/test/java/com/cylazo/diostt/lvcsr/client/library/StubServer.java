package com.cylazo.diostt.lvcsr.client.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts stubs/LvcsrStubServer.java the way the README does, as its own process on a free
 * loopback port, and returns once it says it is ready.
 */
final class StubServer implements AutoCloseable {
	final Process process;
	final int port;

	StubServer(int engines) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/LvcsrStubServer.java", "0", String.valueOf(engines))
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		Matcher m = Pattern.compile("ready on 127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(line));
		if(!m.find()) {
			process.destroy();
			throw new IOException("stand-in server did not start: " + line);
		}
		port = Integer.parseInt(m.group(1));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
