/*
 * Exercises the SOAP activation service end to end. A test endpoint is published once for the
 * whole class, and each test calls it through the generated client and OrionUtils. After each test
 * the runtime is shut down, so the next test starts with no license installed.
 */
package com.allenex.orion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.allenex.orion.ws.ActivationServerSEIImpl;
import com.allenex.orion.ws.ActivationServerService;

/** The client calls reach this endpoint through the test catalog, META-INF/jax-ws-catalog.xml. */
class ActivationServiceTest {

	static Endpoint endpoint;

	@TempDir
	File dir;

	@BeforeAll
	static void publish() {
		// Port 18080 rather than ActivationServer's default 8080, so a running activation server
		// on the default port is not disturbed.
		endpoint = Endpoint.publish("http://localhost:18080/ActivationService/services/ActivationServerPort",
				new ActivationServerSEIImpl());
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	@AfterEach
	void tearDown() {
		OrionRuntime.shutdown();
	}

	@Test
	void serverAnswersAndRefusesActivation() throws Exception {
		assertNotNull(new ActivationServerService().getActivationServerPort().hail());
		// The published service answers hail but refuses activation, so attemptActivation yields
		// null for a freshly built request.
		assertNull(OrionUtils.attemptActivation(new Vendor(dir).request()));
	}

	@Test
	void entitlementIsGrantedOnlyWithoutLicense() throws Exception {
		// Entitlement is granted while no license is installed and denied once one is, for both
		// the three-part and the two-part version string.
		assertTrue(OrionUtils.checkEntitlement("5.2.0"));
		Vendor vendor = new Vendor(dir);
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		OrionRuntime.reset(vendor, null);
		assertTrue(OrionRuntime.isActivated());
		assertFalse(OrionUtils.checkEntitlement("5.2.0"));
		assertFalse(OrionUtils.checkEntitlement("5.2"));
	}
}
