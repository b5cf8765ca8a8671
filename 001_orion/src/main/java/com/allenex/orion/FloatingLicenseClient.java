/*
 * Keeps a floating license current by polling a license server from a single background thread.
 * reset stops any running client and, given both a provider and a connector, starts a new one. The
 * constructor fetches once synchronously, then run polls every two minutes. Each fetch sends one
 * Base64 line of newline-separated fields and checks that the reply echoes its request id. The
 * returned license is installed only if it is floating and correctly signed; otherwise null is
 * installed. shutdown also sets detachFlag, so the stopping thread asks the server to release its
 * seat. The static flags are shared across threads, hence volatile.
 */
package com.allenex.orion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;

public final class FloatingLicenseClient extends Thread {
	
	// Server polling interval
	//
	public static final int POLLING_INTERVAL = 2 * 60 * 1000;
	
	private static volatile Thread clientThread = null;
	private static volatile boolean stopFlag = true;
	private static volatile boolean detachFlag = false;
	
	private final IProductIdentityProvider provider;
	private final LicenseServerConnector connector;
	
	public FloatingLicenseClient(IProductIdentityProvider provider, LicenseServerConnector connector)
	{
		this.provider = provider;
		this.connector = connector;
		
		updateData();
	}
	
	public static synchronized void reset(
		IProductIdentityProvider provider, LicenseServerConnector connector)
	{
		// The old thread is only interrupted, not joined, so its finally block may run after this
		// method returns.
		Thread dying = clientThread;
		
		stopFlag = true;
		detachFlag = false;
		clientThread = null;

		if (dying != null) {
			dying.interrupt();
		}
		
		// Passing null for either argument just stops polling without starting a new client.
		if ((provider == null) ||
			(connector == null))
		{
			return;
		}
		
		stopFlag = false;
		clientThread = new FloatingLicenseClient(provider, connector);
		clientThread.start();
	}
	
	public static synchronized void shutdown()
	{
		Thread dying = clientThread;
		
		stopFlag = true;
		detachFlag = true;
		clientThread = null;
		
		if (dying != null) {
			dying.interrupt();
		}
	}
	
	@Override
	public void run()
	{
		try {
			
			// The first wait comes before any poll because the constructor has already fetched
			// once.
			sleep(POLLING_INTERVAL);
			
			for (;;) {
				// Because stopFlag is static, a thread that missed its interrupt still exits at
				// its next wakeup once reset or shutdown has set the flag.
				if (stopFlag) {
					return;
				}
				
				updateData();
				
				sleep(POLLING_INTERVAL);
			}
		}
		catch (InterruptedException e) {}
		finally {
			if (detachFlag) {
				detachClient();
			}
		}
	}
	
	// Returns true if data was updated.
	//
	private boolean updateData()
	{
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		
		try {
			
			socket = new Socket(connector.getServerAddress(), connector.getServerPort());
			// Each read blocks for at most 5 seconds; a timeout throws and ends with the license
			// being uninstalled.
			socket.setSoTimeout(5000);
			
			out = new PrintWriter(socket.getOutputStream(), true);
			in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			String reqId = UUID.randomUUID().toString();
			
			// The body is command, request id, licensee, key, product moniker, version, runtime
			// instance id and local IP, one per line. It is then UTF-8 encoded and Base64 encoded
			// into a single line.
			String output = "get" + "\n";
			output = output + reqId + "\n";
			output = output + connector.getLicenseeName() + "\n";
			output = output + connector.getLicenseKey() + "\n";
			output = output + provider.getProductMoniker() + "\n";
			output = output + provider.getProductVersion() + "\n";
			output = output + OrionRuntime.getRuntimeInstanceId() + "\n";
			output = output + socket.getLocalAddress().getHostAddress() + "\n";
			
			byte[] outputBytes = output.getBytes("UTF-8");
			String outputText = OrionUtils.encodeBase64(outputBytes);
			
			out.println(outputText);
			
			String line = in.readLine();
			byte[] replyBytes = OrionUtils.decodeBase64(line);
			String reply = new String(replyBytes, "UTF-8");
			
			Properties p = new Properties();
			p.load(new StringReader(reply));
			String answReqId = p.getProperty("req_id");
			
			// The reply must echo this call's random id. A reply without req_id gives null here,
			// and the resulting NullPointerException also ends in the catch.
			if (!answReqId.equals(reqId)) {
				throw new OrionException();
			}
			
			License l = new License(new StringReader(reply));
			
			// Only licenses marked floating whose signature verifies, using the PSK set id named
			// inside the license itself, are accepted.
			if (!l.getLld().isFloating()) {
				throw new OrionException();
			}
			
			if (!l.isSignatureValid(l.getPskSetId())) {
				throw new OrionException();
			}
			
			// Success replaces the installed license. Any failure above, including an unreachable
			// server or a timeout, installs null instead.
			OrionRuntime.installLicense(l);
			return true;
			
		}
		catch (Exception e)
		{
			// Deactivate Orion.
			//
			OrionRuntime.installLicense(null);
			return false;
		}
		
		finally {
			
			// If the socket was never opened these references are null; the NullPointerException
			// is swallowed, as is any close error.
			try {
				in.close();
				out.close();
				socket.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Sends the same fields with the detach command and needs only a matching id in the reply. The
	 * license is uninstalled whatever the outcome.
	 */
	private void detachClient()
	{
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		
		try {
			
			socket = new Socket(connector.getServerAddress(), connector.getServerPort());
			socket.setSoTimeout(5000);
			
			out = new PrintWriter(socket.getOutputStream(), true);
			in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			String reqId = UUID.randomUUID().toString();
			
			String output = "detach" + "\n";
			output = output + reqId + "\n";
			output = output + connector.getLicenseeName() + "\n";
			output = output + connector.getLicenseKey() + "\n";
			output = output + provider.getProductMoniker() + "\n";
			output = output + provider.getProductVersion() + "\n";
			output = output + OrionRuntime.getRuntimeInstanceId() + "\n";
			output = output + socket.getLocalAddress().getHostAddress() + "\n";
			
			byte[] outputBytes = output.getBytes("UTF-8");
			String outputText = OrionUtils.encodeBase64(outputBytes);
			
			out.println(outputText);
			
			String line = in.readLine();
			byte[] replyBytes = OrionUtils.decodeBase64(line);
			String reply = new String(replyBytes, "UTF-8");
			
			Properties p = new Properties();
			p.load(new StringReader(reply));
			String answReqId = p.getProperty("req_id");
			
			if (!answReqId.equals(reqId)) {
				throw new OrionException();
			}
			
			// Deactivate Orion.
			//
			OrionRuntime.installLicense(null);
			
		}
		catch (Exception e)
		{
			// Deactivate Orion.
			//
			OrionRuntime.installLicense(null);
		}
		
		finally {
			
			try {
				in.close();
				out.close();
				socket.close();
			}
			catch (Exception e) {}
		}

	}
}
