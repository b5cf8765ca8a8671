/*
 * Tests OrionActivator's startup with Vendor as the product. Each test has a local license already
 * issued and starts a fresh activator with a null bundle context. It then clears that activator's
 * preference store. Tear-down resets the runtime and stops the activator.
 */
package com.allenex.orion.activator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.allenex.orion.OrionRuntime;
import com.allenex.orion.TestLicenseServer;
import com.allenex.orion.Vendor;

class OrionActivatorTest {

	@TempDir
	File dir;
	Vendor vendor;
	IEclipsePreferences prefs;

	@BeforeEach
	void setUp() throws Exception {
		vendor = new Vendor(dir);
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		new OrionActivator().start(null);
		prefs = OrionActivator.getDefault().getPreferenceStore();
		// Cleared so that preferences set by one test do not reach the next.
		prefs.clear();
	}

	@AfterEach
	void tearDown() throws Exception {
		OrionRuntime.reset(null, null);
		OrionActivator.getDefault().stop(null);
	}

	@Test
	void localLicenseIsInstalled() {
		OrionActivator.startupLicensingMechanism(vendor);
		assertTrue(OrionRuntime.isActivated());
	}

	@Test
	void licenseServerFromPreferences() throws Exception {
		try (TestLicenseServer server = new TestLicenseServer()) {
			// With these preferences, startup sends a get request to the test server carrying the
			// stored licensee and key. The default answer refuses it, so the runtime stays
			// unactivated even though a valid local license exists.
			prefs.putBoolean("orion_use_license_server", true);
			prefs.put("orion_license_server_address", "localhost");
			prefs.putBoolean("orion_license_server_use_custom_port", true);
			prefs.putInt("orion_license_server_custom_port", server.port());
			prefs.put("orion_licensee", "Jane Doe");
			prefs.put("orion_pak", Vendor.PAK);
			OrionActivator.startupLicensingMechanism(vendor);
			String[] f = server.next();
			assertEquals("get", f[0]);
			assertEquals("Jane Doe", f[2]);
			assertEquals(Vendor.PAK, f[3]);
			assertFalse(OrionRuntime.isActivated());

			// Shutdown sends detach to the same server.
			OrionActivator.shutdownLicensingMechanism();
			assertEquals("detach", server.next()[0]);
		}
	}

	@Test
	void emptyServerAddressLeavesRuntimeAsItWas() {
		OrionActivator.startupLicensingMechanism(vendor);
		// Turning the license server on without an address leaves the earlier local activation in
		// place.
		prefs.putBoolean("orion_use_license_server", true);
		OrionActivator.startupLicensingMechanism(vendor);
		assertTrue(OrionRuntime.isActivated());
	}
}
