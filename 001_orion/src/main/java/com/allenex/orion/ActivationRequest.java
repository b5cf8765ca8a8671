/*
 * Builds, checks and writes out a product activation request. It is either created fresh from a
 * descriptor, with a random serial, the current time and a runtime hardware hash, or parsed back
 * from a properties-style text. Both constructors end in isValidData, so an object only exists if
 * its format version matches and its serial, descriptor and a non-empty hash are present.
 * writeRequest emits the keys the reading constructor looks for, with the descriptor's own lines
 * placed among them, so one text carries both layers.
 */
package com.allenex.orion;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

public final class ActivationRequest {
	
	// The format version of an ActivationRequest. Will be	written out with any new request.
	// Newer format versions will be rejected on reading requests.
	//
	public static final int FORMAT_VERSION = 2;
	
	// Property identifiers for (de-)serialization.
	//
	public static final String ID_FORMAT_VERSION = "format_version";
	public static final String ID_REQUEST_SERIAL = "request_serial";
	public static final String ID_REQUEST_TIMESTAMP = "request_timestamp";
	public static final String ID_HARDWARE_HASH = "hardware_hash";
	
	private final UUID requestSerial;
	private final long requestTimestamp;
	private final ProductActivationDescriptor productActivationDescriptor;
	private final String hardwareHash;
	
	public ActivationRequest(ProductActivationDescriptor productActivationDescriptor) throws OrionException
	{
		this.requestSerial = UUID.randomUUID();
		this.requestTimestamp = (new Date()).getTime();
		this.productActivationDescriptor = productActivationDescriptor;
		this.hardwareHash = OrionUtils.computeRuntimeHash();
		
		if (!isValidData(FORMAT_VERSION)) {
			throw new OrionException("Invalid initialization data");
		}
	}
	
	public ActivationRequest(Reader input) throws OrionException
	{
		int formatVer = -1;
		
		try {
			// Get data.
		    BufferedReader br = new BufferedReader(input);
		    StringBuilder sb = new StringBuilder();
		    String line = br.readLine();
		    while (line != null) {
		        sb.append(line);
		        sb.append("\n");
		        line = br.readLine();
		    }
		    // The whole text is buffered so it can be read twice: once here for the request keys,
		    // and once by the ProductActivationDescriptor constructor for its own keys.
		    String contents = sb.toString();
		    
		    // Parse.
		    Properties p = new Properties();
		    p.load(new StringReader(contents));
			
			// A missing key gives null, and parseInt, fromString or parseLong then throw, which
			// the catch wraps in OrionException. A missing hash just stays null and is rejected
			// later by isValidData.
			formatVer = Integer.parseInt(p.getProperty(ID_FORMAT_VERSION));
			this.requestSerial = UUID.fromString(p.getProperty(ID_REQUEST_SERIAL));
			this.requestTimestamp = Long.parseLong(p.getProperty(ID_REQUEST_TIMESTAMP));
			this.productActivationDescriptor = new ProductActivationDescriptor(new StringReader(contents));
			this.hardwareHash = p.getProperty(ID_HARDWARE_HASH);
		}
		catch (Exception e) {
			throw new OrionException(e);
		}
		
		if (!isValidData(formatVer)) {
			throw new OrionException("Invalid initialization data");
		}
	}
	
	private boolean isValidData(int formatVersion)
	{
		// Only the exact current version is accepted, so older and newer files both fail; for
		// example, format_version = 1 returns false here.
		if (formatVersion != FORMAT_VERSION) {
			return false;
		}
		
		if ((requestSerial == null) ||
			(productActivationDescriptor == null) ||
			(hardwareHash == null))
		{
			return false;
		}
		
		if (hardwareHash.isEmpty()) {
			return false;
		}

		return true;
	}
	
	public final UUID getRequestSerial() {
		return requestSerial;
	}
	
	public final long getRequestTimestamp() {
		return requestTimestamp;
	}
	
	public final ProductActivationDescriptor getProductActivationDescriptor() {
		return productActivationDescriptor;
	}
	
	public final String getHardwareHash() {
		return hardwareHash;
	}
	
	public final String getPskSetId() {
		return productActivationDescriptor.getPskSetId();
	}
	
	/**
	 * The order is header comment, version, serial, timestamp, descriptor lines, then hash.
	 * Properties.load parses the " = " separator and newlines back, and ignores the "#" lines.
	 */
	public void writeRequest(PrintWriter w)
	{
		w.print(
			"# This is a product activation request file. Please e-mail to 'license@acmesoft.example'.\n"
		  + "#\n"
		  + "\n"
		);
		
		w.print(ID_FORMAT_VERSION + " = " + FORMAT_VERSION + "\n");
		w.print(ID_REQUEST_SERIAL + " = " + requestSerial + "\n");
		w.print(ID_REQUEST_TIMESTAMP + " = " + requestTimestamp + "\n");
		productActivationDescriptor.writeActivationData(w);
		w.print(ID_HARDWARE_HASH + " = " + hardwareHash + "\n");
	}
}
