package com.allenex.orion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

/**
 * Test helper: the vendor, with an RSA key pair made at run time, and a product that reads its
 * license and witness files from one folder.
 */
public class Vendor implements IProductIdentityProvider {

	public static final String PSK = "6f1c2a9e-0d4b-4c7e-9a51-3b2f8e7d6c10";
	public static final String PAK = "ABCDE-12345-FGHIJ-67890";
	public static final KeyPair KEYS = newKeyPair();

	public final File dir;
	public String moniker = "orion.test";
	public ProductVersion version;

	public Vendor(File dir) throws OrionException {
		this.dir = dir;
		this.version = new ProductVersion("5.1.2");
	}

	public static KeyPair newKeyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public ActivationRequest request() throws OrionException {
		return new ActivationRequest(new ProductActivationDescriptor(moniker, version, PSK, "Jane Doe",
				new ProductActivationKey(PAK, null)));
	}

	/** Limits with capabilities a and b, feature x enabled and y disabled, valid for the given days. */
	public static LicenseLimitationsDescriptor limits(long days, boolean floating) {
		return new LicenseLimitationsDescriptor("a:b", "x", "y", true, true,
				System.currentTimeMillis() + days * 24 * 60 * 60 * 1000L, floating, 5);
	}

	/** Signs a license for this product's request with the given key and writes orion.license. */
	public License issue(KeyPair signer, LicenseLimitationsDescriptor lld) throws Exception {
		OrionRuntime.registerPrivateKey(PSK, signer.getPrivate());
		License license = new License(License.TYPE_COMMERCIAL, request(), lld);
		try (PrintWriter w = new PrintWriter(new File(dir, "orion.license"), "UTF-8")) {
			license.writeLicense(w);
		}
		return license;
	}

	public String getProductMoniker() { return moniker; }
	public ProductVersion getProductVersion() { return version; }
	public String getPskId() { return PSK; }
	public String getPublicKey() { return OrionUtils.getAsHexString(KEYS.getPublic().getEncoded()); }
	public File getWitnessFile() { return new File(dir, "orion.witness"); }

	public Reader getLicenseFileReader() {
		try {
			return new FileReader(new File(dir, "orion.license"));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void registerFeatureDefaults(Map<String, FeatureActivationDescriptor> defaults) {
		defaults.put("prod.only", new FeatureActivationDescriptor(false, true));
		defaults.put("eval.only", new FeatureActivationDescriptor(true, false));
	}
}
