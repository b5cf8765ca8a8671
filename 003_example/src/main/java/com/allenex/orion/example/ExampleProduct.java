/*
 * On bundle start the product settles its workspace and version, makes sure the witness file
 * exists and hands itself to OrionActivator as the identity provider. If activated, it prints the
 * installed license and two checks. Otherwise it writes an activation request built from the
 * licensee and PAK preferences. The provider methods give Orion the workspace files, the public
 * key from orion.pub and defaults for two features. Stop shuts the licensing mechanism down.
 */
package com.allenex.orion.example;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.allenex.orion.ActivationRequest;
import com.allenex.orion.FeatureActivationDescriptor;
import com.allenex.orion.IProductIdentityProvider;
import com.allenex.orion.License;
import com.allenex.orion.OrionException;
import com.allenex.orion.OrionRuntime;
import com.allenex.orion.ProductActivationDescriptor;
import com.allenex.orion.ProductActivationKey;
import com.allenex.orion.ProductVersion;
import com.allenex.orion.activator.OrionActivator;

/**
 * An example product: starts Orion through the plug-in and prints its licensing state. Its files
 * lie in the workspace: orion.pub (the vendor's public key as hex), orion.license, orion.witness,
 * and orion.request, which it writes when it is not activated.
 */
public class ExampleProduct implements IProductIdentityProvider, BundleActivator {

	public static final String PSK_SET_ID = "0b5e8f52-3c1d-4a7b-9e06-7d2f41c8a913";

	private File workspace;
	private ProductVersion version;

	@Override
	public void start(BundleContext context) throws Exception {
		// workspace and version are set before startupLicensingMechanism gets this object, because
		// the provider getters read them.
		workspace = new File(Platform.getInstanceLocation().getURL().getFile());
		version = new ProductVersion(1, 0, 0);
		workspace.mkdirs();
		// createNewFile does nothing when the witness already exists, so an existing file keeps
		// its modification time.
		new File(workspace, "orion.witness").createNewFile();
		OrionActivator.startupLicensingMechanism(this);
		System.out.println("Orion activated: " + OrionRuntime.isActivated() + ", context " + OrionRuntime.getCurrentContext());
		if (OrionRuntime.isActivated()) {
			License license = OrionRuntime.getInstalledLicense();
			// TYPE_STRINGS is indexed by the license's type number.
			System.out.println("License: " + License.TYPE_STRINGS[license.getLicenseType()] + ", days left " + license.getDaysLeft());
			System.out.println("Capability export: " + OrionRuntime.checkCapabilities("export"));
			System.out.println("Feature charts: " + OrionRuntime.checkFeatures("charts"));
		} else {
			try {
				IEclipsePreferences prefs = OrionActivator.getDefault().getPreferenceStore();
				// An empty stored PAK becomes a null key in the descriptor. A PAK that fails to
				// parse throws OrionException, which is caught below along with the hint to set
				// both preferences.
				String pak = prefs.get("orion_pak", "");
				ActivationRequest request = new ActivationRequest(new ProductActivationDescriptor(getProductMoniker(),
						getProductVersion(), PSK_SET_ID, prefs.get("orion_licensee", ""),
						pak.isEmpty() ? null : new ProductActivationKey(pak, null)));
				File file = new File(workspace, "orion.request");
				// Overwrites any orion.request left from an earlier start.
				try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
					request.writeRequest(w);
				}
				System.out.println("Activation request written to " + file);
			} catch (OrionException e) {
				System.out.println("No activation request, set orion_licensee and orion_pak: " + e.getMessage());
			}
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		OrionActivator.shutdownLicensingMechanism();
	}

	public String getProductMoniker() {
		return "orion.example";
	}

	public ProductVersion getProductVersion() {
		return version;
	}

	public String getPskId() {
		return PSK_SET_ID;
	}

	public String getPublicKey() {
		try {
			// A missing or unreadable orion.pub yields null instead of an exception.
			return Files.readString(new File(workspace, "orion.pub").toPath()).trim();
		} catch (IOException e) {
			return null;
		}
	}

	public Reader getLicenseFileReader() {
		try {
			// A missing license file surfaces as UncheckedIOException, since this method declares
			// no checked exception.
			return new FileReader(new File(workspace, "orion.license"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public File getWitnessFile() {
		return new File(workspace, "orion.witness");
	}

	public void registerFeatureDefaults(Map<String, FeatureActivationDescriptor> defaults) {
		// Defaults for the charts and print features, put into the map the caller passes in.
		defaults.put("charts", new FeatureActivationDescriptor(false, true));
		defaults.put("print", new FeatureActivationDescriptor(true, true));
	}
}
