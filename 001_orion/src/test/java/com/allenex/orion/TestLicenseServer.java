/*
 * A daemon thread accepts one connection at a time and decodes a single Base64 line into
 * newline-separated fields. It writes back the Base64 of whatever text the test's answer function
 * returns, then waits for the client to close before queuing the fields. Tests take recorded
 * requests with next, and close ends the loop.
 */
package com.allenex.orion;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Test helper: a license server on a free loopback port. It records the decoded fields of each
 * request once the client has closed the connection, and answers with the text the test sets.
 */
public class TestLicenseServer implements Closeable {

	/**
	 * Port 0 takes any free port, with a backlog of 50, bound to loopback only.
	 */
	private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	/**
	 * By default the answer only echoes the request id, and the runtime then stays unlicensed.
	 */
	public volatile Function<String[], String> answer = f -> "req_id = " + f[1] + "\n";

	public TestLicenseServer() throws IOException {
		Thread t = new Thread(this::serve);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String[] next() throws InterruptedException {
		// Returns null when no request arrives within 10 seconds, so a missing request fails the
		// test instead of hanging it.
		return requests.poll(10, TimeUnit.SECONDS);
	}

	private void serve() {
		while (!socket.isClosed()) {
			// Once close is called, accept throws. The catch swallows that, and the loop condition
			// then stops the thread.
			try (Socket s = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String[] fields = new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8).split("\n");
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				out.write(Base64.getEncoder().encodeToString(answer.apply(fields).getBytes(StandardCharsets.UTF_8)) + "\n");
				out.flush();
				// Draining to end of stream means fields are queued only after the client has
				// closed the connection.
				while (in.read() != -1) {
				}
				requests.add(fields);
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
