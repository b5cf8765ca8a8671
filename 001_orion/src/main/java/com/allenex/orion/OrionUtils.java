package com.allenex.orion;

import com.allenex.orion.ws.ActivationServerSEI;
import com.allenex.orion.ws.ActivationServerService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;

/**
 * A bunch of useful utility functions
 *
 */
public class OrionUtils {
	
	/**
	 * Keys are the first six hex digits of a MAC (the vendor prefix). Lookups lowercase the input
	 * first.
	 */
	private static final HashMap<String, String> vMACs = new HashMap<String, String>();
	
	private static final QName SERVICE_NAME = new QName("http://ws.orion.allenex.com/", "ActivationServerService");

	private static final byte[] ivBytes = {0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 1};

	/**
	 * mac must be non-null and at least 6 characters, or substring throws.
	 */
	static boolean isVNIC(String mac) {
		if (vMACs.get(mac.substring(0,6).toLowerCase())!=null) return true;
		return false;
	}
	
	static String getVNICVendor(String mac) {
		return vMACs.get(mac.substring(0,6).toLowerCase());
	}
	
	/**
	 * Render a date to String for license format
	 * @param millis - date/time as millis in <b>GMT</b>
	 * @return a date/time string
	 */
	public static String renderDate(long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Universal"));
		c.setLenient(true);
		c.setTimeInMillis(millis);
		// Calendar.MONTH is zero-based, hence +1. Fields are not zero-padded, so 0 millis renders
		// as "1.1.1970, 0:0:0 UTC".
		return c.get(Calendar.DATE)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.YEAR)+", "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+" UTC";
	}

	static synchronized boolean isHashOK(String licenseHash) throws IOException {
		// licenseHash is the hex form of the hash text. It is decoded back to bytes and compared
		// as UTF-8 text.
		return testMatchingHash(getRuntimeHashBytes(), OrionUtils.getAsBytes(licenseHash));
	}
	
	/**
	 * Test two hardware identity hashes. </p>
	 * 
	 * It is acceptable to remove any network interface (physical or virtual) from
	 * the list of captured network adapters in the hardware hash. In case an
	 * interface is added to the list. the reference hardware hash will fail.
	 * Note that this test does not ensures how many adapters from the test hash
	 * are valid in reference hash. It will pass if at least one adapter is
	 * valid.
	 * 
	 * @param testedHashHex
	 *            - Tested hash hex data
	 * @param refHashHex
	 *            - Reference hash hex data
	 * @return true - if test and reference hashes match, otherwise false
	 */
	public static synchronized boolean testMatchingHash(byte[] testedHashHex, byte[] refHashHex) throws IOException {
		
		String testedHash = new String(testedHashHex, "UTF-8");
		String refHash = new String(refHashHex, "UTF-8");
		
		// Fast Exit - equality of strings
		if (refHash.equals(testedHash)) return true;
		
		// Everything before "nics =" (os, arch, cpus, root name and size) must match exactly. The
		// search starts at index 30. A reference without "nics =" makes substring throw.
		String start = refHash.substring(0,refHash.indexOf("nics =", 30));
		
		// Fast exit - failing tests for hardware hashes
		if (!testedHash.startsWith(start)) return false;
		
		// We must test the NIC list. The first reference NIC local to MAC must be present
		// From the complete list.
		
		 Properties refHashProps = new Properties();
		 refHashProps.load(new StringReader(refHash));
		  
		 Properties testedHashProps = new Properties();
		 testedHashProps.load(new StringReader(testedHash));
		  
		 // The tested hash must carry a numeric "nics" property, or parsing throws
		 // NumberFormatException.
		 int testedNics = Integer.parseInt(testedHashProps.getProperty("nics"));
		  
		 // Another fast exit for 0 nics to iterate...
		 if (testedNics==0) return true;
		  
		 for (int i = 0; i < testedNics; i++) {
		   String keyName = "nic[" + i + "].name";
		   String keyMac = "nic[" + i + "].mac";
		   String valName = testedHashProps.getProperty(keyName);
		   String valMac = testedHashProps.getProperty(keyMac);
		   // Name and MAC are looked up by value anywhere in the reference, not by index. One
		   // adapter present in both hashes suffices.
		   if (refHashProps.containsValue(valName) && refHashProps.containsValue(valMac)) {
		     return true;
		   }
		 }
		
		return false;
	}
	
	/**
	 * Converts a string to TreeSet
	 * @param ids - a string with no rules checks
	 * @return a TreeSet of the string divided by delimiter ":"
	 */
	public static TreeSet<String> splitIdString(String ids) {
		TreeSet<String> idSet = new TreeSet<String>();
		// The TreeSet sorts and removes duplicates: "b::a:b" becomes {a, b}.
		String[] temp = ids.split(":");
		for (int i=0;i<temp.length;i++) {
			if (!temp[i].isEmpty()) idSet.add(temp[i]);
		}
		return idSet;
	}
	
	/**
	 * Builds a colon delimited id string
	 * @param ids - a set of strings
	 * @return a colon delimited string
	 */
	public static String buildIdString(HashSet<String> ids) {
		if (ids.isEmpty()) return "";
		Iterator<String> i = ids.iterator();
		// Order follows HashSet iteration, so it can differ between runs. {x} gives "x".
		StringBuilder sb = new StringBuilder(i.next());
		while (i.hasNext()) sb.append(":"+i.next());
		return sb.toString();
	}
	
	/**
	 * Converts a byte array to String
	 * @param bytes - a byte array
	 * @return a string containing bytes in hex representation as {0xXX,0xXX,0xXX}
	 */
	static String getAsHexArray(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		sb.append("{"+dec2hex(bytes[0], "0x"));
		for (int i=1;i<bytes.length;i++) sb.append(", "+dec2hex(bytes[i], "0x"));
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Converts a byte array to String
	 * @param bytes - a byte array
	 * @return a string containing bytes in hex representation as XXXXXX
	 */
	public static String getAsHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		// Each byte becomes two lowercase digits, so {0x0A, (byte)0xFF} gives "0aff".
		for (int i=0;i<bytes.length;i++) sb.append(dec2hex(bytes[i], ""));
		return sb.toString();
	}
	
	/**
	 * Converts a hex string to byte array
	 * @param hexData - a string representing byte data
	 * @return the converted byte array
	 */
	public static byte[] getAsBytes(String hexData) {
		
		// Odd length returns null instead of throwing. The input is lowercased, so "0aFF" also
		// yields {0x0A, (byte)0xFF}.
		if (hexData.length() % 2!=0) return null;
		
		int len = hexData.length()>>1;
		char[] chars = hexData.toLowerCase().toCharArray();
		byte[] result = new byte[len];
		
		for (int i=0;i<len;i++) {
			// The high nibble is shifted and narrowed to byte, then the low nibble is added. For
			// "ff": (byte)0xF0 is -16, plus 15 is -1, which is 0xFF.
			result[i] = (byte)((byte)(hexDigit2dec(chars[2*i]) << 4) + hexDigit2dec(chars[2*i+1]));
		}
		
		return result;
	}
	
	
	static String dec2hex(byte b, String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		int low = b & 0xF;
		// >> sign-extends negative bytes, so both nibbles are masked to 4 bits. -1 gives "ff".
		int high = (b>>4) & 0xF;
		sb.append((char)((high>9) ? ('a' + high - 10) : ('0' + high)));
		sb.append((char)((low>9) ? ('a' + low - 10) : ('0' + low)));
		return sb.toString();
	}
	
	static byte hexDigit2dec(char digit) {
		if (digit>='0' && digit<='9') return (byte)(digit-'0');
		else if (digit>='a' && digit<='z') return (byte)(digit-'a'+10);
		else throw (new OrionRuntimeException("Data conversion error"));
	}
	
	private static byte[] hashCache = null;
	
	static byte[] getRuntimeHashBytes() {
		
		// The hash is computed once, then the cached array is reused.
		if (hashCache!=null) return hashCache;
		byte[] bytes = null;
		
		String params="";
		
		// Java VM must return human readable strings for the 3 properties
		params += "os = "+System.getProperty("os.name");
		// The text is in properties format: os, arch, cpus, root name and size, then "nics", then
		// nic[i].name/mac. testMatchingHash depends on "nics =" following the fixed fields.
		params += "\narch = "+System.getProperty("os.arch");
		params += "\ncpus = "+Runtime.getRuntime().availableProcessors();
		
		// Obtain primary root data
		String primaryVolName = "UNKNOWN";
		long primaryVolSize = 0;
		File[] roots = File.listRoots();
		
		for (int i=0; i<roots.length; i++) {
			try {
				String tempName = roots[i].getCanonicalPath().toUpperCase();
				// The first root that is "/" or starts with C is used, cut to one character.
				// Without one, the values are "UNKNOWN" and 0. A root whose path fails is skipped.
				if (tempName.startsWith("/") || tempName.startsWith("C")) {
					// Note the root name is only 1 character
					primaryVolName = tempName.substring(0,1);
					primaryVolSize = roots[i].getTotalSpace();
					break;
				}
			} catch(IOException e) {
				// Dummy Catch
			}
		}
		
		params+="\nprimary_root_name = "+primaryVolName;
		params+="\nprimary_root_size = "+primaryVolSize;
		
		int nics = 0;
		String nicInfo = "";
		
		try {
			
		      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		      while (ifaces.hasMoreElements()) {
			        NetworkInterface nic = ifaces.nextElement();

			        // Skipped adapters take no index, so nic[i] runs contiguously from 0 to
			        // nics-1.
			        if (nic.isLoopback()) continue;
			        if (nic.isVirtual()) continue;
			        if (nic.isPointToPoint()) continue;
			        if (nic.getParent()!=null) continue; // these are virtual adapters
			        if (nic.getHardwareAddress()==null) continue;
			        
		        	nicInfo += "\nnic["+nics+"].name = "+nic.getDisplayName();
	        		nicInfo += "\nnic["+nics+"].mac = "+getAsHexString(nic.getHardwareAddress());
	        		nics++;
			      } 

		} catch (SocketException e) {
			// Dummy Catch
		}

		// A SocketException keeps whatever adapters were collected before it.
		params+="\nnics = "+nics;
		params+=nicInfo;
		
		try {
			bytes = params.getBytes("UTF-8");
		} catch (Exception e) { 
			throw new OrionRuntimeException(e);
		}
		
		hashCache = bytes.clone();
		
		return bytes;
	}
	
	
	/**
	 * Runtime hardware hash
	 * @return the hardware identity data as a HEX string
	 */
	static String computeRuntimeHash() {
		return getAsHexString(getRuntimeHashBytes());
	}

	/**
	 * @param data - clear text
	 * @return a SHA-256 digest
	 */
	static byte[] computeDigest(String data) {
		try {
			byte[] bytes = data.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bytes,0,bytes.length);
			return md.digest();
		} catch (Exception e) {
			throw (new OrionRuntimeException(e));
		}
	}
	
	/**
	 * @param bytes - data to encrypt
	 * @param keyId - key id
	 * @return array of encrypted bytes
	 */
	static synchronized byte[] encodeAsymmetric(byte[] bytes, String keyId) {
		try {
			// Keys come from the shared OrionRuntime.keys. A missing key and any cipher failure
			// both surface as OrionRuntimeException with a generic message and no cause.
			Key encKey = OrionRuntime.keys.get(keyId);
			if (encKey==null) throw new OrionRuntimeException();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, encKey);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			throw (new OrionRuntimeException("Encoding problem or invalid algorithm"));
		}
	}
	
	/**
	 * @param bytes - data to decrypt
	 * @param keyId - key id
	 * @return array of decrypted bytes
	 */
	public static synchronized byte[] decodeAsymmetric(byte[] bytes, String keyId) {
		try {
			Key encKey = OrionRuntime.keys.get(keyId);
			if (encKey==null) throw new OrionRuntimeException();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, encKey);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			throw (new OrionRuntimeException("Decoding problem or invalid algorithm"));
		}
	}
	
	/**
	 * @param bytes - data to encode
	 * @return Base64 string
	 */
	public static String encodeBase64(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}
	
	/**
	 * @param data - Base64 encoded string
	 * @return byte representation of the string
	 */
	public static byte[] decodeBase64(String data) {
		return Base64.decodeBase64(data);
	}
	
	static {
		vMACs.put("0003ff","Microsoft");
		vMACs.put("000d3a","Microsoft");
		vMACs.put("00125a","Microsoft");
		vMACs.put("00155d","Microsoft");
		vMACs.put("0017Fa","Microsoft");
		vMACs.put("001dd8","Microsoft");
		vMACs.put("002248","Microsoft");
		vMACs.put("0025ae","Microsoft");
		vMACs.put("0050f2","Microsoft");
		vMACs.put("7ced8d","Microsoft");
		vMACs.put("000569","VMware");
		vMACs.put("000c29","VMware");
		vMACs.put("001c14","VMware");
		vMACs.put("005056","VMware");
		vMACs.put("001c42","Parallels");
		vMACs.put("00163e","XENsource");
		vMACs.put("545200","KVM");
	}
	
	/**
	 * The operation issues an activation request, describing the product and version.
	 * On success the returned license data is parsed.
	 * @return the license on successful activation, otherwise null
	 */
	public static synchronized License attemptActivation(ActivationRequest req) {
		URL wsdlURL = ActivationServerService.WSDL_LOCATION;
		// A new service proxy is built on every call.
		ActivationServerService service = new ActivationServerService(wsdlURL,SERVICE_NAME);
		ActivationServerSEI port = service.getActivationServerPort();
		
		License result = null;
		
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw);
		req.writeRequest(pw);
		
		String reqStr = sw.toString();
		String lic = port.activate(reqStr);
		
		// A null or empty reply, or a license that fails to parse, yields null. Web service
		// exceptions propagate.
		if (lic!=null && !lic.isEmpty()) {
			
			StringReader sr = new StringReader(lic);
			
			try {
				result = new License(sr);
			} catch (OrionException e) { result = null; }
		}
		
		return result;
	}

	/**
	 * The operation parses the version string and tries to check if an upgrade is possible
	 * @return true - if the version updates the current installed license, otherwise false
	 */
	public static synchronized boolean checkEntitlement(String verStr) {
		
		URL wsdlURL = ActivationServerService.WSDL_LOCATION;
		ActivationServerService service = new ActivationServerService(wsdlURL,SERVICE_NAME);
		ActivationServerSEI port = service.getActivationServerPort();
				
		// When not activated the result is true without a server call, though the proxy was
		// already built.
		if (!OrionRuntime.isActivated()) return true;
		
		try {
			License license = OrionRuntime.getInstalledLicense();
			ProductActivationDescriptor oldPad = license.getPad();
			ProductVersion newVer = new ProductVersion(verStr);
			if (!newVer.isAllNumbersSet()) throw (new OrionException("Invalid version string"));
			// Only the version is replaced. The moniker, PSK set, licensee and PAK come from the
			// installed license.
			ProductActivationDescriptor newPad = new ProductActivationDescriptor(oldPad.getProductMoniker(), newVer, oldPad.getPskSetId(), oldPad.getLicenseeName(), oldPad.getPak());
			ActivationRequest req = new ActivationRequest(newPad);
			StringWriter sw = new StringWriter(1024);
			PrintWriter pw = new PrintWriter(sw);
			req.writeRequest(pw);

			String reqStr = sw.toString();
			String result = port.checkEntitlement(reqStr);
			// Only a reply starting with "OK:" counts. Any exception gives false.
			return result.startsWith("OK:");
			
		} catch (Exception e) { return false; }
		
	}
}
