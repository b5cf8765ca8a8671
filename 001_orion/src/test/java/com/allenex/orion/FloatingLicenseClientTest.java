/*
 * Drives OrionRuntime against TestLicenseServer. Each test issues licenses with Vendor into a
 * temporary folder and resets the runtime with a LicenseServerConnector aimed at the test server.
 * It then inspects the decoded request fields the server recorded, or the activation state that
 * follows. Tear-down resets the runtime with no provider before closing the server, so the runtime
 * no longer uses that server once it is closed.
 */
package com.allenex.orion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FloatingLicenseClientTest {

	@TempDir
	File dir;
	Vendor vendor;
	TestLicenseServer server;

	@BeforeEach
	void setUp() throws Exception {
		vendor = new Vendor(dir);
		server = new TestLicenseServer();
	}

	@AfterEach
	void tearDown() throws Exception {
		OrionRuntime.reset(null, null);
		server.close();
	}

	/**
	 * The key is passed without dashes, and the request field checked below carries it in dashed
	 * groups of five.
	 */
	LicenseServerConnector connector() throws OrionException {
		return new LicenseServerConnector("localhost", server.port(), "Jane Doe", "abcde12345fghij67890");
	}

	String license(boolean floating) throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, floating));
		return Files.readString(new File(dir, "orion.license").toPath());
	}

	@Test
	void requestCarriesIdentityAndRefusalLeavesDemo() throws Exception {
		assertNull(OrionRuntime.reset(vendor, connector()));
		String[] f = server.next();
		// The request has eight newline-separated fields: command, request UUID, licensee, key,
		// moniker, version and runtime instance id, plus one more field that is not checked here.
		assertEquals(8, f.length);
		assertEquals("get", f[0]);
		UUID.fromString(f[1]);
		assertEquals("Jane Doe", f[2]);
		assertEquals("abcde-12345-fghij-67890", f[3]);
		assertEquals("orion.test", f[4]);
		assertEquals("5.1.2", f[5]);
		assertEquals(OrionRuntime.getRuntimeInstanceId(), f[6]);
		assertFalse(OrionRuntime.isActivated());
		assertEquals(OrionRuntime.CONTEXT_DEMO, OrionRuntime.getCurrentContext());
	}

	@Test
	void onlyFloatingLicenseAnsweredUnderRequestIdIsInstalled() throws Exception {
		String floating = license(true);
		// The answer echoes f[1], the request's own UUID, as req_id, followed by the floating
		// license text, so the runtime installs it.
		server.answer = f -> "req_id = " + f[1] + "\n" + floating;
		OrionRuntime.reset(vendor, connector());
		assertTrue(OrionRuntime.isActivated());

		// A non-floating license answered under the right id is not installed.
		String fixed = license(false);
		server.answer = f -> "req_id = " + f[1] + "\n" + fixed;
		OrionRuntime.reset(vendor, connector());
		assertFalse(OrionRuntime.isActivated());

		// A floating license answered under a fresh UUID does not match the request id and is not
		// installed.
		server.answer = f -> "req_id = " + UUID.randomUUID() + "\n" + floating;
		OrionRuntime.reset(vendor, connector());
		assertFalse(OrionRuntime.isActivated());
	}

	@Test
	void shutdownDetaches() throws Exception {
		OrionRuntime.reset(vendor, connector());
		assertEquals("get", server.next()[0]);
		// shutdown sends a detach request that carries the same licensee and runtime instance id
		// as the earlier get.
		OrionRuntime.shutdown();
		String[] f = server.next();
		assertEquals("detach", f[0]);
		assertEquals("Jane Doe", f[2]);
		assertEquals(OrionRuntime.getRuntimeInstanceId(), f[6]);
	}
}
