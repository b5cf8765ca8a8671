/*
 * Represents a signed product license, created either from an activation request plus limitations
 * or parsed from a license file. getUnsignedLicenseData renders the license keys, descriptor
 * lines, limitation lines and hardware hash in a fixed order. sign digests that text and encrypts
 * the digest under the descriptor's PSK set id. writeLicense appends the signature and hex-encodes
 * the whole text as one property value, and the reading constructor reverses this: hex to UTF-8,
 * then properties. isSignatureValid recomputes the digest and compares it with the decrypted
 * stored one, so changing any signed field fails verification.
 */
package com.allenex.orion;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public final class License {
	
	// License types.
	//
	public static final int TYPE_UNDEFINED    = 0;
	public static final int TYPE_EVALUATION   = 1;
	public static final int TYPE_COMMERCIAL   = 2;
	public static final int TYPE_PERSONAL     = 3;
	public static final int TYPE_ACADEMIC     = 4;
	public static final int TYPE_CLASSROOM    = 5;
	public static final int TYPE_OPENSOURCE   = 6;
	public static final int TYPE_SPECIAL      = 7;
	
	/**
	 * This array is indexed by the TYPE_ constants, so its order must match them. The text, not
	 * the number, is what is written out and matched on reading.
	 */
	public static final String[] TYPE_STRINGS = {
		"UNDEFINED",
		"evaluation only",
		"commercial",
		"personal",
		"academic use",
		"classroom use",
		"open-source projects only",
		"special"
	}; 
	
	// The format version of a License.
	//
	public static final int FORMAT_VERSION = 2;
	
	// Property identifiers for (de-)serialization.
	//
	public static final String ID_FORMAT_VERSION    = "format_version";
	public static final String ID_LICENSE_SERIAL    = "license_serial";
	public static final String ID_LICENSE_TIMESTAMP = "license_timestamp";
	public static final String ID_LICENSE_TYPE      = "license_type";
	public static final String ID_HARDWARE_HASH     = "hardware_hash";
	public static final String ID_SIGNATURE         = "signature";
	
	private final UUID licenseSerial;
	private final long licenseTimestamp;
	private final int licenseType;
	private final ProductActivationDescriptor pad;
	private final LicenseLimitationsDescriptor lld;
	private final String hardwareHash;
	private final String signature;
	
	public License(int licenseType, ActivationRequest req, LicenseLimitationsDescriptor lld) throws OrionException
	{
		// Allowed types are 1 to 7; TYPE_UNDEFINED (0) is rejected, and the upper bound comes from
		// TYPE_STRINGS.length (8).
		if ((licenseType < TYPE_EVALUATION) || (licenseType >= TYPE_STRINGS.length)) {
			throw new OrionException("invalid argument: license type");
		}
		
		if (lld == null) {
			throw new OrionException("null argument: lld");
		}
			
		this.licenseSerial = UUID.randomUUID();
		this.licenseTimestamp = (new Date()).getTime();
		this.licenseType = licenseType;
		this.pad = req.getProductActivationDescriptor();
		this.lld = lld;
		this.hardwareHash = req.getHardwareHash();
		
		try {
			// Signing must come last, because getUnsignedLicenseData reads every field assigned
			// above.
			this.signature = sign(getUnsignedLicenseData());
		}
		// This shouldn't occur.
		catch (Exception e) {
			throw new OrionException("Message digest algorithm not available");
		}
	}
	
	public License(Reader input) throws OrionException
	{
		try {
			// Get license data blob.
			//
			Properties p = new Properties();
			p.load(input);
			
		    // The file holds a single property whose value is the hex blob; other lines, such as
		    // the header comment, are ignored.
		    String blob = p.getProperty("allenex_license");
		    if (blob == null) {
		    	throw new OrionException("No license blob found");
		    }
		    
		    // Get license data string.
		    //
		    byte[] bytes = OrionUtils.getAsBytes(blob);
		    String licStr = new String(bytes,"UTF-8");
		    
		    // Get props.
		    //
		    p = new Properties();
		    p.load(new StringReader(licStr));
			
	    	// As with activation requests, only the exact current format version is accepted.
	    	int fv = Integer.parseInt(p.getProperty(ID_FORMAT_VERSION));
	    	if (fv != FORMAT_VERSION) {
	    		throw new OrionException("invalid format");
	    	}
	    	
			this.licenseSerial = UUID.fromString(p.getProperty(ID_LICENSE_SERIAL));
			this.licenseTimestamp = Long.parseLong(p.getProperty(ID_LICENSE_TIMESTAMP));
			
			String typeString = p.getProperty(ID_LICENSE_TYPE);
			int lType = -1;
			// Matching ignores case and covers every entry, including index 0; for example,
			// "Commercial" yields 2.
			for (int i = 0; i < TYPE_STRINGS.length; i++) {
				if (typeString.equalsIgnoreCase(TYPE_STRINGS[i])) {
					lType = i;
				}
			}
			if (lType == -1) {
				throw new OrionException("Invalid license type");
			}
			this.licenseType = lType;
			
			// Both descriptors parse the same decoded text, each picking out its own keys.
			this.pad = new ProductActivationDescriptor(new StringReader(licStr));
			this.lld = new LicenseLimitationsDescriptor(new StringReader(licStr));
			this.hardwareHash = p.getProperty(ID_HARDWARE_HASH);
			// The signature is only stored here; callers check it separately with
			// isSignatureValid.
			this.signature = p.getProperty(ID_SIGNATURE);
		}
		catch (Exception e) {
			throw new OrionException(e);
		}
	}
	
	public final UUID getLicenseId() {
		return licenseSerial;
	}
	
	public final long getLicenseTimestamp() {
		return licenseTimestamp;
	}
	
	public final int getLicenseType() {
		return licenseType;
	}
	
	public final ProductActivationDescriptor getPad() {
		return pad;
	}
	
	public final LicenseLimitationsDescriptor getLld() {
		return lld;
	}
	
	public final String getHardwareHash() {
		return hardwareHash;
	}
	
	public final String getSignature() {
		return signature;
	}
	
	public long getDaysLeft() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Universal"));
		// Milliseconds left are divided by one day, plus one so the current partial day counts: 36
		// hours left gives 1 + 1 = 2. Division truncates toward zero, so 12 hours past the limit
		// still gives 0 + 1 = 1.
		return (getLld().getValidThrough() - c.getTimeInMillis()) / (24 * 60 * 60 * 1000L) + 1L;
	}
	
	public void writeLicense(PrintWriter w) throws UnsupportedEncodingException
	{
		// The signature line is written after the unsigned text, with no trailing newline, so
		// reading it back yields exactly the signed fields plus the signature.
		String clearText = getUnsignedLicenseData() + ID_SIGNATURE + " = " + getSignature();
		byte[] bytes = clearText.getBytes("UTF-8");
		String blob = OrionUtils.getAsHexString(bytes);
		
		w.println(
			"# Acmesoft product license file.\n"
		  + "#\n"
		  + "\n"
		  + "allenex_license = " + blob
		);
	}
	
	public boolean isSignatureValid(String keyPairId)
	{
		// Compute signature.
		String newSig = OrionUtils.getAsHexString(OrionUtils.computeDigest(getUnsignedLicenseData()));
		
		// Decode original signature.
		byte[] origEncBytes = OrionUtils.getAsBytes(getSignature());
		// The stored hex signature is turned into bytes, decrypted back to a digest under
		// keyPairId, and re-encoded as hex so both sides compare as strings.
		byte[] origBytes = OrionUtils.decodeAsymmetric(origEncBytes, keyPairId);
		String origSig = OrionUtils.getAsHexString(origBytes);
		
		return newSig.equals(origSig);
	}
	
	public final String getProductMoniker() {
		return pad.getProductMoniker();
	}
	
	public final ProductVersion getProductVersion() {
		return pad.getProductVersion();
	}
	
	public final String getPskSetId() {
		return pad.getPskSetId();
	}
	
	public final String getLicenseeName() {
		return pad.getLicenseeName();
	}
	
	public final String getPak() {
		return pad.getPak().asString(null);
	}
	
	public final String getCapabilities() {
		return lld.getCapabilities();
	}
	
	public final String getEnabledFeatures() {
		return lld.getEnableFeatures();
	}
	
	public final String getDisabledFeatures() {
		return lld.getDisableFeatures();
	}
	
	public final boolean isHardwareBound() {
		return lld.isHardwareBound();
	}
	
	public final boolean isTimeLimited() {
		return lld.isTimeLimited();
	}
	
	public final long getValidThrough() {
		return lld.getValidThrough();
	}
	
	public final boolean isFloating() {
		return lld.isFloating();
	}
	
	public final long getMaxFloatingClients() {
		return lld.getMaxFloatingClients();
	}
	
	/**
	 * This output is the signed content, so reordering or adding lines changes every digest and
	 * makes existing licenses fail verification.
	 */
	private String getUnsignedLicenseData()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		pw.print(ID_FORMAT_VERSION + " = " + FORMAT_VERSION + "\n");
		pw.print(ID_LICENSE_SERIAL + " = " + licenseSerial + "\n");
		pw.print(ID_LICENSE_TIMESTAMP + " = " + licenseTimestamp + "\n");
		pw.print(ID_LICENSE_TYPE + " = " + TYPE_STRINGS[licenseType] + "\n");
		
		pad.writeActivationData(pw);
		lld.writeLimitationsData(pw);
		
		pw.print(ID_HARDWARE_HASH + " = " + hardwareHash + "\n");
		
		// Closing flushes the PrintWriter into the StringWriter before toString reads it.
		pw.close();
		
		return sw.toString();
	}
	
	private String sign(String data)
	{
		byte[] result = OrionUtils.computeDigest(data);
		result = OrionUtils.encodeAsymmetric(result, pad.getPskSetId());
		return OrionUtils.getAsHexString(result);
	}
}
