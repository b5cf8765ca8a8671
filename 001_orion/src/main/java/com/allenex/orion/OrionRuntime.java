package com.allenex.orion;

import java.io.File;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

/**
 * Orion Runtime class
 * 
 *
 */
public final class OrionRuntime {
	
	/**
	 * The runtime version is of the form: vX.Y
	 * 
	 * <ul>
	 * <li>X - some drastic changes in the version
	 * <li>Y - backwards compatibility is guaranteed with previous versions with the same X.
	 * </ul>
	 */
	public static final String RUNTIME_VERSION = "v2.5";
	/**
	 * Copyright years
	 */
	public static final String RUNTIME_COPYRIGHT="2011-2014";
	/**
	 * The Orion format version of license, request, pst, etc.
	 */
	public static final String FORMAT_VERSION = "2";
	/**
	 * Key category: Public Key
	 */
	public static final int KEY_PUBLIC = 1;
	/**
	 * Key category: Private Key
	 */
	public static final int KEY_PRIVATE = 2;
	/**
	 * Key category: Secret (e.g. AES)
	 */
	public static final int KEY_SECRET = 3;
	/**
	 * Constant for DEMO context
	 */
	public static final int CONTEXT_DEMO = 1;
	/**
	 * Constant for ACTIVATED context
	 */
	public static final int CONTEXT_ACTIVATED = 2;
	/**
	 * Shared storage for keys
	 */
	static final HashMap<String, Key> keys = new HashMap<String, Key>();
	
	/**
	 * Generated once when the class loads, so it stays fixed for the life of the process.
	 */
	private static final String instanceId = UUID.randomUUID().toString();
	private static final HashMap<String, FeatureActivationDescriptor> featureDefaults = new HashMap<String, FeatureActivationDescriptor>();
	private static volatile IProductIdentityProvider provider = null;
	
	/**
	 * @return instance GUID
	 */
	public static synchronized String getRuntimeInstanceId() {
		return instanceId;
	}
	
	/**
	 * Checks run in this order: provider and license are present, the type index lies inside
	 * License.TYPE_STRINGS (index 0 is rejected), the moniker is equal, the version matches, the
	 * signature verifies against the key registered under the provider's PSK id, the hardware hash
	 * matches for bound non-floating licenses, and finally the time window. Any exception counts
	 * as no valid license.
	 */
	private static synchronized boolean isValidLicenseInstalled() {
		
		if (provider==null) return false;
		if (installedLicense==null) return false;
		if (installedLicense.getLicenseType()<=0 || installedLicense.getLicenseType()>=License.TYPE_STRINGS.length) return false;
		
		// product match check
		if (!provider.getProductMoniker().equals(installedLicense.getProductMoniker())) return false;
		if (!installedLicense.getProductVersion().matches(provider.getProductVersion())) return false;
		
		// Check the signature
		try {
			if (!installedLicense.isSignatureValid(provider.getPskId())) return false;
		
			// Hardware check
			if (!installedLicense.isFloating() && installedLicense.isHardwareBound()) {
				if (!OrionUtils.isHashOK(installedLicense.getHardwareHash())) return false;
			}
				
			
			// Time check
			if (!installedLicense.isTimeLimited()) return true;
			
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Universal"));
			// Epoch millis do not depend on the calendar's zone.
			long now = c.getTimeInMillis();
			
			File witness = provider.getWitnessFile();
			// The old timestamp is read before it is updated, because the clock-rollback check
			// below needs the value from an earlier run. A missing witness file reads as 0, which
			// never fails that check.
			long witnessLastModified = witness.lastModified();
			// The witness only moves forward, so it holds the latest time seen.
			if (now>witnessLastModified) witness.setLastModified(now);
			
			// First time check (now vs issuer date)
			if (now < installedLicense.getLicenseTimestamp() || now>installedLicense.getValidThrough()) return false;
			
			// A clock earlier than a previously recorded time means it was set back, and the
			// license is refused.
			if (now < witnessLastModified) return false;
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * @return true - if license has been installed.
	 */
	public static synchronized boolean isActivated() {
		return isValidLicenseInstalled();
	}
	
	/**
	 * @return {@link #CONTEXT_DEMO} or {@link #CONTEXT_ACTIVATED}
	 */
	public static synchronized int getCurrentContext() {
		return (isActivated()) ? CONTEXT_ACTIVATED : CONTEXT_DEMO;
	}
	
	/**
	 * @return the identity provider
	 */
	public static synchronized IProductIdentityProvider getActiveIdentityProvider() {
		return provider;
	}
	
	/**
	 * @param ids - id list to check
	 * @return true - if all capabilities from list are enabled, otherwise false.
	 */
	public static synchronized boolean checkCapabilities(String ids) {
		if (!isValidLicenseInstalled()) return false; // fast exit - no license
		if (ids==null) return false; // fast exit - null arguments
		// The ids are split on ':' with empty parts dropped. "" or ":" gives an empty set, so the
		// result is true.
		TreeSet<String> cap2Check = OrionUtils.splitIdString(ids);
		for (Iterator<String> i=cap2Check.iterator();i.hasNext();) {
			if (!getInstalledLicense().getLld().isCapabilityPresent(i.next())) return false;
		}
		return true;
	}
	
	/**
	 * @param ids - id list to check
	 * @return true - if all features from list are enabled, otherwise false.
	 */
	public static synchronized boolean checkFeatures(String ids) {
		if (!isValidLicenseInstalled()) return false; // fast exit - no license
		if (ids==null) return false; // fast exit - null arguments
		License lic = getInstalledLicense();
		TreeSet<String> feat2Check = OrionUtils.splitIdString(ids);
		for (Iterator<String> i=feat2Check.iterator();i.hasNext();) {
			String featId = i.next();
			// An explicit enable wins, then an explicit disable, then the registered default for
			// the context. A feature with none of these fails.
			if (lic.getLld().isFeatureEnabled(featId)) continue;
			if (lic.getLld().isFeatureDisabled(featId)) return false;
			FeatureActivationDescriptor desc = featureDefaults.get(featId);
			if (desc==null) return false;
			// getCurrentContext re-runs the full validation, which also touches the witness file.
			if (!desc.isEnabled(getCurrentContext())) return false;
		}
		return true;
	}
	
	
	private static volatile License installedLicense = null;
	
	/**
	 * @return the installed license
	 */
	public static synchronized License getInstalledLicense() {
		return installedLicense;
	}
	
	/**
	 * The method installs a license
	 * @param l - the installed license
	 */
	static synchronized void installLicense(License l) {
		installedLicense = l;
	}
	
	/**
	 * @param id - An arbitrary key id
	 * @param type - Key type
	 * @param keyData - binary key data
	 * @return the loaded key, if registered
	 */
	public static synchronized Key registerKey(String id, int type, byte[] keyData) {
		// An unknown type returns null and registers nothing. Parse errors are wrapped in
		// OrionRuntimeException. An existing id is overwritten.
		Key key;
		try {
			if (type==KEY_PUBLIC) {
		        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(keyData);
		        key = keyFactory.generatePublic(pubSpec);
			} else if (type==KEY_PRIVATE) {
		        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(keyData);
		        key = keyFactory.generatePrivate(privSpec);
				
			} else if (type==KEY_SECRET) {
				key = new SecretKeySpec(keyData,"AES");
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new OrionRuntimeException(e);
		}
		keys.put(id, key);
		return key;
	}
	
	/**
	 * @param id - An arbitrary key id
	 * @param pk - Private Key
	 * @return the loaded key (for usage convenience)
	 */
	public static synchronized Key registerPrivateKey(String id, PrivateKey pk) {
		keys.put(id, pk);
		return pk;
	}
	
	/**
	 * @param id - An arbitrary key id
	 * @param pk - Public Key
	 * @return the loaded key (for usage convenience)
	 */
	public static synchronized Key registerPublicKey(String id, PublicKey pk) {
		keys.put(id, pk);
		return pk;
	}
	
	/**
	 * Clean the runtime for activation call back
	 * @param newProvider - identity provider (null to shutdown)
	 * @param server - license server connector, if floating
	 * @return an exception if the operation failed, otherwise null
	 */
	public static synchronized Exception reset(IProductIdentityProvider newProvider, LicenseServerConnector server) {
		
		// All state is cleared first, so a failed reset leaves the runtime unlicensed rather than
		// keeping the previous provider's license.
		provider = null;
		installedLicense = null;
		keys.clear();
		featureDefaults.clear();
		FloatingLicenseClient.reset(null, null);
		
		// This fills the hardware hash cache. Nothing here clears it, so later adapter changes are
		// not seen in this process.
		OrionUtils.getRuntimeHashBytes();
		
		// A null provider is the shutdown path, but it is still reported as an exception.
		if (newProvider==null) return new OrionRuntimeException("Null provider");
		
		provider = newProvider;
		
		// The provider is already set at this point. An invalid provider leaves no license, so the
		// product stays in demo context.
		if (provider.getProductMoniker()==null || provider.getPskId()==null || provider.getPublicKey()==null) return new OrionRuntimeException("Invalid provider data");
		
		if (provider.getProductMoniker().isEmpty() || provider.getPskId().isEmpty() || provider.getPublicKey().isEmpty()) return new OrionRuntimeException("Invalid provider data");

		// This is registered under the PSK id because the signature check in
		// isValidLicenseInstalled looks it up by provider.getPskId().
		registerKey(provider.getPskId(), KEY_PUBLIC, OrionUtils.getAsBytes(provider.getPublicKey()));
		
		provider.registerFeatureDefaults(featureDefaults);
		
		try {
			
			// A floating setup reads no local license file.
			if (server!=null) {
				FloatingLicenseClient.reset(provider, server);
				return null;
			}
			
			License temp = new License(provider.getLicenseFileReader());
			// A local file that carries a floating license is rejected.
			if (!temp.getLld().isFloating()) {
				installLicense(temp);
				return null;
			}
			
			return new OrionRuntimeException("Invalid license contents");

		} catch (Exception e) {
			// On failure the license and all keys, including the PSK public key, are dropped. The
			// provider and the feature defaults are kept.
			installedLicense = null;
			keys.clear();
			FloatingLicenseClient.reset(provider, null);
			return e;
		}
	}
	
	/**
	 * A hard shutdown of the runtime
	 */
	public static synchronized void shutdown() {
		FloatingLicenseClient.shutdown();
		provider = null;
		installedLicense = null;
		keys.clear();
		featureDefaults.clear();
	}
}
