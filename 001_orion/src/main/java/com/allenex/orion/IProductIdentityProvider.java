/*
 * Callback interface through which the host product supplies its name and version, key
 * identifiers, license file source, witness file and default feature states.
 */
package com.allenex.orion;

import java.io.File;
import java.io.Reader;
import java.util.Map;

public interface IProductIdentityProvider {
	
	public String getProductMoniker();
	public ProductVersion getProductVersion();
	
	public String getPskId();
	public String getPublicKey();
	
	public Reader getLicenseFileReader();
	public File getWitnessFile();
	
	public void registerFeatureDefaults(Map<String, FeatureActivationDescriptor> defaults);
	
}
