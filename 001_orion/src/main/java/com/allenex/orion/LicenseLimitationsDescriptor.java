/*
 * Holds a license's restrictions: capability and feature id lists, kept both as raw strings and as
 * split sets for lookups, plus hardware binding, a time limit with its end timestamp, and floating
 * mode with a client count. It is built either from values or from a license's properties text.
 * writeLimitationsData writes the same keys back, so the raw strings survive a round trip. Both
 * constructors make a floating descriptor non-hardware-bound, whatever hardware binding was
 * requested.
 */
package com.allenex.orion;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.Properties;
import java.util.Set;

public class LicenseLimitationsDescriptor {
	
	// Property identifiers for (de-)serialization.
	//
	public static final String ID_CAPABILITIES          = "capabilities";
	public static final String ID_ENABLE_FEATURES       = "enable_features";
	public static final String ID_DISABLE_FEATURES      = "disable_features";
	public static final String ID_HARDWARE_BOUND        = "hardware_bound";
	public static final String ID_TIME_LIMITED          = "time_limited";
	public static final String ID_VALID_THROUGH         = "valid_through";
	public static final String ID_FLOATING              = "floating";
	public static final String ID_MAX_FLOATING_CLIENTS  = "max_floating_clients";
	
	/**
	 * Each list is stored twice from the same input: the raw string for output and the split set
	 * for the membership checks.
	 */
	private final String capabilities;
	private final Set<String> capabilityItems;
	private final String enableFeatures;
	private final Set<String> enabledFeatureItems;
	private final String disableFeatures;
	private final Set<String> disabledFeatureItems;
	private final boolean hardwareBound;
	private final boolean timeLimited;
	private final long validThrough;
	private final boolean floating;
	private final long maxFloatingClients;
	
	public LicenseLimitationsDescriptor(
		String capabilities,
		String enableFeatures,
		String disableFeatures,
		boolean hardwareBound,
		boolean timeLimited,
		long validThrough,
		boolean floating,
		long maxFloatingClients)
	{
		this.capabilities = capabilities;
		this.capabilityItems = OrionUtils.splitIdString(capabilities);
		
		this.enableFeatures = enableFeatures;
		this.enabledFeatureItems = OrionUtils.splitIdString(enableFeatures);
		
		this.disableFeatures = disableFeatures;
		this.disabledFeatureItems = OrionUtils.splitIdString(disableFeatures);
		
		this.timeLimited = timeLimited;
		this.validThrough = validThrough;
		
		this.floating = floating;
		// A floating license is never tied to one machine; for example, floating = true with
		// hardwareBound = true stores false.
		this.hardwareBound = this.floating ? false : hardwareBound;
		this.maxFloatingClients = maxFloatingClients;
	}
	
	public LicenseLimitationsDescriptor(Reader input) throws OrionException
	{
		try {
			Properties p = new Properties();
			p.load(input);
			
			// Each list key must be present, even if empty, because trim on a missing property
			// throws and the constructor fails. Values are trimmed before splitting.
			this.capabilities = p.getProperty(ID_CAPABILITIES).trim();
			this.capabilityItems = OrionUtils.splitIdString(capabilities);
			
			this.enableFeatures = p.getProperty(ID_ENABLE_FEATURES).trim();
			this.enabledFeatureItems = OrionUtils.splitIdString(enableFeatures);
			
			this.disableFeatures = p.getProperty(ID_DISABLE_FEATURES).trim();
			this.disabledFeatureItems = OrionUtils.splitIdString(disableFeatures);
			
			// parseBoolean gives false for a missing value or any value other than "true", so the
			// flags default to off. The two numeric keys, however, must be present and parse as
			// numbers.
			this.timeLimited = Boolean.parseBoolean(p.getProperty(ID_TIME_LIMITED));
			this.validThrough = Long.parseLong(p.getProperty(ID_VALID_THROUGH));
			
			this.floating = Boolean.parseBoolean(p.getProperty(ID_FLOATING));
			// hardware_bound is consulted only when the license is not floating.
			this.hardwareBound = this.floating ? false : Boolean.parseBoolean(p.getProperty(ID_HARDWARE_BOUND));
			this.maxFloatingClients = Long.parseLong(p.getProperty(ID_MAX_FLOATING_CLIENTS));
		}
		catch (Exception e) {
			throw new OrionException(e);
		}
	}

	public final String getCapabilities() {
		return capabilities;
	}

	/**
	 * This is exact membership in the set built by splitIdString; no trimming or case folding
	 * happens here.
	 */
	public final boolean isCapabilityPresent(String capability) {
		return capabilityItems.contains(capability);
	}
	
	public final String getEnableFeatures() {
		return enableFeatures;
	}

	public final boolean isFeatureEnabled(String feature) {
		return enabledFeatureItems.contains(feature);
	}
	
	public final String getDisableFeatures() {
		return disableFeatures;
	}

	public final boolean isFeatureDisabled(String feature) {
		return disabledFeatureItems.contains(feature);
	}

	public final boolean isHardwareBound() {
		return hardwareBound;
	}

	public final boolean isTimeLimited() {
		return timeLimited;
	}

	public final long getValidThrough() {
		return validThrough;
	}
	
	public final boolean isFloating() {
		return floating;
	}
	
	public final long getMaxFloatingClients() {
		return maxFloatingClients;
	}
	
	/**
	 * Keys are written in a fixed order that forms part of the license's signed text.
	 */
	public void writeLimitationsData(PrintWriter w)
	{
		w.print(ID_CAPABILITIES + " = " + capabilities + "\n");
		w.print(ID_ENABLE_FEATURES + " = " + enableFeatures + "\n");
		w.print(ID_DISABLE_FEATURES + " = " + disableFeatures + "\n");
		w.print(ID_HARDWARE_BOUND + " = " + hardwareBound + "\n");
		w.print(ID_TIME_LIMITED + " = " + timeLimited + "\n");
		w.print(ID_VALID_THROUGH + " = " + validThrough + "\n");
		w.print(ID_FLOATING + " = " + floating + "\n");
		w.print(ID_MAX_FLOATING_CLIENTS + " = " + maxFloatingClients + "\n");
	}
	
	/**
	 * Writes placeholder values, with empty feature lists and hardware binding on, covering every
	 * key the reading constructor requires.
	 */
	public static void writeTemplate(PrintWriter w)
	{
		w.print(ID_CAPABILITIES + " = cap\n");
		w.print(ID_ENABLE_FEATURES + " = \n");
		w.print(ID_DISABLE_FEATURES + " = \n");
		w.print(ID_HARDWARE_BOUND + " = true\n");
		w.print(ID_TIME_LIMITED + " = false\n");
		w.print(ID_VALID_THROUGH + " = 0\n");
		w.print(ID_FLOATING + " = false\n");
		w.print(ID_MAX_FLOATING_CLIENTS + " = 0\n");
	}
}
