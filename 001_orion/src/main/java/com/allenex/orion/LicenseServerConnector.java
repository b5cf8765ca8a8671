/*
 * Checks and holds the address, port and client credentials used to reach a floating-license
 * server. The key is stored as re-rendered by ProductActivationKey.asString rather than as the
 * caller passed it.
 */
package com.allenex.orion;

public class LicenseServerConnector {
	
	private final String serverAddress;
	private final int serverPort;
	private final String licName;
	private final String licKey;
	
	public LicenseServerConnector(
		String serverAddress,
		int serverPort,
		String licName,
		String licKey) throws OrionException
	{
		// Only negative ports are rejected, so 0 and values above 65535 pass this check.
		if ((serverAddress == null) || serverAddress.isEmpty() ||
			(serverPort < 0))
		{
			throw new OrionException("invalid server data");
		}
		
		if ((licName == null) || licName.isEmpty() ||
			(licKey == null) || licKey.isEmpty())
		{
			throw new OrionException("invalid client credentials");
		}
			
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.licName = licName;
		this.licKey = (new ProductActivationKey(licKey, null)).asString(null);
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}
	
	public String getLicenseeName() {
		return licName;
	}
	
	public String getLicenseKey() {
		return licKey;
	}
}
