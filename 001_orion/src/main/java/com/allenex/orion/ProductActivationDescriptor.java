package com.allenex.orion;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.Properties;
import java.util.UUID;

/**
 * The class implements the Product Activation Descriptor entity.
 *
 */
public class ProductActivationDescriptor {
	
	/**
	 * The id for product moniker
	 */
	public static final String ID_PRODUCT_MONIKER="product_moniker";
	/**
	 * The id for product version
	 */
	public static final String ID_PRODUCT_VERSION="product_version";
	/**
	 * The id for PST GUID
	 */
	public static final String ID_PSK_SET_ID="psk_set_id";
	/**
	 * The id for Licensee name
	 */
	public static final String ID_LICENSEE_NAME="licensee_name";
	/**
	 * The id for Product Activation Key
	 */
	public static final String ID_PAK="pak";
	
	/**
	 * All fields are final and validated in both constructors.
	 */
	private final String productMoniker;
	private final ProductVersion productVersion;
	private final String pskSetId;
	private final String licenseeName;
	private final ProductActivationKey pak;
	
	/**
	 * @param productMoniker - product moniker
	 * @param productVersion - product version
	 * @param pskSetId - PST ID
	 * @param licenseeName - licensee name
	 * @param pak - licensee's current activation key for the product version
	 * @throws OrionException - if data is corrupt
	 */
	public ProductActivationDescriptor(String productMoniker, ProductVersion productVersion, String pskSetId, String licenseeName, ProductActivationKey pak) throws OrionException {
		this.productMoniker = productMoniker;
		this.productVersion = productVersion;
		this.pskSetId = pskSetId;
		this.licenseeName = licenseeName;
		
		// Sometimes we have an activation data without a PAK. Make an empty one to have some data, although nothing matches!
		if (pak==null) this.pak = new ProductActivationKey();
		else this.pak = pak;
		
		if (!isValidData()) throw(new OrionException("invalid arguments"));
	}
	
	/**
	 * @param input - activation data as java properties
	 * @throws OrionException - if data is corrupt
	 */
	public ProductActivationDescriptor(Reader input) throws OrionException {
		try {
			Properties p = new Properties();
			p.load(input);
			// A missing property makes getProperty return null, and the resulting
			// NullPointerException is wrapped in OrionException.
			productMoniker = p.getProperty(ID_PRODUCT_MONIKER).trim();
			productVersion = new ProductVersion(p.getProperty(ID_PRODUCT_VERSION).trim());
			pskSetId = p.getProperty(ID_PSK_SET_ID).trim();
			// The licensee name is not trimmed, so trailing spaces are kept.
			licenseeName = p.getProperty(ID_LICENSEE_NAME);
			pak = new ProductActivationKey(p.getProperty(ID_PAK).trim(), null);
			if (!isValidData()) throw(new OrionException("invalid arguments"));
		} catch (Exception e) {
			// Validation failures thrown above are wrapped a second time here.
			throw (new OrionException(e));
		}
	}
	
	/**
	 * productVersion must be non-null and have major and minor set. pskSetId must parse as a UUID,
	 * which also rejects an empty value. The PAK is not checked.
	 */
	private boolean isValidData() {
		
		if (productMoniker==null) return false;
		if (pskSetId==null) return false;
		if (licenseeName==null) return false;
		if (productMoniker.isEmpty()) return false;
		if (licenseeName.isEmpty()) return false;
		
		if (!productVersion.isMajorSet() || !productVersion.isMinorSet()) return false;
		
		try {
		  UUID.fromString(pskSetId);
		} catch (Exception e) { return false; }
		
		return true;
	}

	/**
	 * @return product moniker
	 */
	public final String getProductMoniker() {
		return productMoniker;
	}

	/**
	 * @return product version
	 */
	public final ProductVersion getProductVersion() {
		return productVersion;
	}

	/**
	 * @return PST ID
	 */
	public final String getPskSetId() {
		return pskSetId;
	}

	/**
	 * @return Licensee name
	 */
	public final String getLicenseeName() {
		return licenseeName;
	}

	/**
	 * @return Product Activation Key
	 */
	public final ProductActivationKey getPak() {
		return pak;
	}
	
	/**
	 * Externalize the activation data
	 * @param w - a writer
	 */
	public void writeActivationData(PrintWriter w) {
		// These keys are the ones the Reader constructor reads.
		w.print(ID_PRODUCT_MONIKER+" = "+productMoniker+"\n");
		w.print(ID_PRODUCT_VERSION+" = "+productVersion+"\n");
		w.print(ID_PSK_SET_ID+" = "+pskSetId+"\n");
		w.print(ID_LICENSEE_NAME+" = "+licenseeName+"\n");
		w.print(ID_PAK+" = "+getPak()+"\n");
	}
}
