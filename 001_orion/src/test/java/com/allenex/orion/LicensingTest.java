/*
 * Unit tests of the licensing model that need no network. Activation requests and licenses are
 * written to text and parsed back, and signatures are checked against Vendor's keys. OrionRuntime
 * is reset with Vendor as provider to see when it activates and when it stays in demo.
 * ProductVersion, ProductActivationKey and hardware-hash matching are probed with fixed inputs.
 * Each test gets its own temporary folder for orion.license and orion.witness. Tear-down shuts the
 * runtime down, so an installed license does not carry over into the next test.
 */
package com.allenex.orion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensingTest {

	@TempDir
	File dir;
	Vendor vendor;

	@BeforeEach
	void setUp() throws Exception {
		vendor = new Vendor(dir);
	}

	@AfterEach
	void tearDown() {
		OrionRuntime.shutdown();
	}

	/**
	 * Renders a request through writeRequest into the text form that the ActivationRequest(Reader)
	 * constructor parses.
	 */
	static String text(ActivationRequest req) {
		StringWriter sw = new StringWriter();
		req.writeRequest(new PrintWriter(sw));
		return sw.toString();
	}

	@Test
	void activationRequestIsWrittenAndReadBack() throws Exception {
		ActivationRequest req = vendor.request();
		String text = text(req);
		ActivationRequest back = new ActivationRequest(new StringReader(text));
		assertEquals(req.getRequestSerial(), back.getRequestSerial());
		assertEquals(req.getHardwareHash(), back.getHardwareHash());
		ProductActivationDescriptor pad = back.getProductActivationDescriptor();
		assertEquals("orion.test", pad.getProductMoniker());
		assertEquals(vendor.version, pad.getProductVersion());
		assertEquals(Vendor.PSK, back.getPskSetId());
		assertEquals("Jane Doe", pad.getLicenseeName());
		assertEquals(Vendor.PAK, pad.getPak().toString());

		// Parsing rejects the request once format_version is changed to 3, and also rejects it
		// once the pak line is blanked out.
		assertThrows(OrionException.class, () -> new ActivationRequest(new StringReader(
				text.replace("format_version = 2", "format_version = 3"))));
		assertThrows(OrionException.class, () -> new ActivationRequest(new StringReader(
				text.replaceAll("(?m)^pak = .*$", ""))));
	}

	@Test
	void issuedLicenseIsReadBackWithValidSignatureAndChangesBreakIt() throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		String file = Files.readString(new File(dir, "orion.license").toPath());
		License back = new License(new StringReader(file));
		// isSignatureValid is given the PSK id under which the matching public key was just
		// registered.
		OrionRuntime.registerPublicKey(Vendor.PSK, Vendor.KEYS.getPublic());
		assertTrue(back.isSignatureValid(Vendor.PSK));
		assertEquals(License.TYPE_COMMERCIAL, back.getLicenseType());
		assertEquals("a:b", back.getCapabilities());

		// The license body follows the 18-character prefix "allenex_license = " as hex of UTF-8
		// text. It is decoded, the licensee name is swapped and the text is re-encoded. The
		// rebuilt text holds only that one line, yet it still parses, but its signature no longer
		// holds.
		String blob = file.substring(file.indexOf("allenex_license = ") + 18).trim();
		String clear = new String(OrionUtils.getAsBytes(blob), StandardCharsets.UTF_8);
		String changed = "allenex_license = " + OrionUtils.getAsHexString(
				clear.replace("Jane Doe", "John Doe").getBytes(StandardCharsets.UTF_8));
		assertFalse(new License(new StringReader(changed)).isSignatureValid(Vendor.PSK));

		StringWriter template = new StringWriter();
		LicenseLimitationsDescriptor.writeTemplate(new PrintWriter(template, true));
		// The template written by writeTemplate parses back, with "cap" as its capabilities.
		assertEquals("cap", new LicenseLimitationsDescriptor(new StringReader(template.toString())).getCapabilities());
	}

	@Test
	void runtimeActivatesOnValidLocalLicense() throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		// reset returns null for this usable local license. Days left is 30 because limits(30,
		// ...) puts the expiry 30 days ahead.
		assertNull(OrionRuntime.reset(vendor, null));
		assertTrue(OrionRuntime.isActivated());
		assertEquals(OrionRuntime.CONTEXT_ACTIVATED, OrionRuntime.getCurrentContext());
		assertEquals(30, OrionRuntime.getInstalledLicense().getDaysLeft());
		OrionRuntime.shutdown();
		assertFalse(OrionRuntime.isActivated());
	}

	void assertDemo() {
		assertFalse(OrionRuntime.isActivated());
		assertEquals(OrionRuntime.CONTEXT_DEMO, OrionRuntime.getCurrentContext());
	}

	@Test
	void runtimeStaysInDemoWhenLicenseDoesNotFit() throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		// The license was issued for orion.test, so a provider reporting another moniker stays in
		// demo.
		vendor.moniker = "other.product";
		OrionRuntime.reset(vendor, null);
		assertDemo();

		vendor.moniker = "orion.test";
		// The license names version 5.1.2, and a provider at 5.2.0 does not match it.
		vendor.version = new ProductVersion("5.2.0");
		OrionRuntime.reset(vendor, null);
		assertDemo();

		vendor.version = new ProductVersion("5.1.2");
		// Each issue call overwrites orion.license. Here the expiry lies one day in the past.
		vendor.issue(Vendor.KEYS, Vendor.limits(-1, false));
		OrionRuntime.reset(vendor, null);
		assertDemo();

		// A floating license read from the local file makes reset return a non-null result and
		// leaves the runtime in demo.
		vendor.issue(Vendor.KEYS, Vendor.limits(30, true));
		assertNotNull(OrionRuntime.reset(vendor, null));
		assertDemo();

		// The license is signed with a fresh key pair while Vendor still publishes the public key
		// of KEYS, so the signature check fails.
		vendor.issue(Vendor.newKeyPair(), Vendor.limits(30, false));
		OrionRuntime.reset(vendor, null);
		assertDemo();
	}

	@Test
	void clockSetBackBehindWitnessIsRefused() throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		File witness = vendor.getWitnessFile();
		assertTrue(witness.createNewFile());
		OrionRuntime.reset(vendor, null);
		assertTrue(OrionRuntime.isActivated());
		// After reset the witness carries a recent modification time. Moving it a day into the
		// future turns isActivated false without another reset.
		assertTrue(witness.lastModified() > System.currentTimeMillis() - 60000);
		assertTrue(witness.setLastModified(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
		assertDemo();
	}

	@Test
	void capabilitiesAndFeatures() throws Exception {
		vendor.issue(Vendor.KEYS, Vendor.limits(30, false));
		// Before reset no license is installed, so even a capability the license grants is
		// refused.
		assertFalse(OrionRuntime.checkCapabilities("a"));
		OrionRuntime.reset(vendor, null);
		// Capability lists are colon-separated. "a:b" is the license's own set, while "a:c" names
		// c, which the license lacks.
		assertTrue(OrionRuntime.checkCapabilities("a:b"));
		assertFalse(OrionRuntime.checkCapabilities("a:c"));
		// The limits enable x and disable y. prod.only and eval.only take their defaults from
		// Vendor, and under this commercial license the first is granted and the second is not. A
		// name that is neither in the limits nor in the defaults is refused.
		assertTrue(OrionRuntime.checkFeatures("x"));
		assertFalse(OrionRuntime.checkFeatures("y"));
		assertTrue(OrionRuntime.checkFeatures("x:prod.only"));
		assertFalse(OrionRuntime.checkFeatures("eval.only"));
		assertFalse(OrionRuntime.checkFeatures("unknown"));
	}

	@Test
	void productVersionRules() throws Exception {
		// "5.1.*" matches any service level of 5.1 and prints back as written.
		ProductVersion wild = new ProductVersion("5.1.*");
		assertTrue(wild.matches(new ProductVersion("5.1.3")));
		assertFalse(wild.matches(new ProductVersion("5.2.3")));
		assertTrue(new ProductVersion("*").matches(new ProductVersion(7, 0, 1)));
		ProductVersion partial = new ProductVersion("5.*.2");
		// A wildcard minor leaves minor unset, while the service part 2 after it is still read.
		assertFalse(partial.isMinorSet());
		assertEquals(2, partial.getService());
		assertEquals("5.1.*", wild.toString());
		// Versions built from ints and from text are equal and hash alike, so the set lookup
		// succeeds.
		assertTrue(new HashSet<>(List.of(new ProductVersion(5, 1, 2))).contains(new ProductVersion("5.1.2")));

		ProductVersion v514 = new ProductVersion("5.1.4");
		// With the flag false, 5.1.4 beats 5.1.0. With the flag true it does not, though it still
		// beats 4.9.9. It never beats 5.2.0 or the wildcard 5.1.*.
		assertTrue(v514.greaterThan(new ProductVersion("5.1.0"), false));
		assertFalse(v514.greaterThan(new ProductVersion("5.1.0"), true));
		assertTrue(v514.greaterThan(new ProductVersion("4.9.9"), true));
		assertFalse(v514.greaterThan(new ProductVersion("5.2.0"), false));
		assertFalse(v514.greaterThan(wild, false));

		// Four parts raise OrionException, while a non-numeric part surfaces as
		// NumberFormatException.
		assertThrows(OrionException.class, () -> new ProductVersion("1.2.3.4"));
		assertThrows(NumberFormatException.class, () -> new ProductVersion("5.x"));
	}

	@Test
	void productActivationKeyRules() throws Exception {
		// Keys are upper-cased and shown dashed by default. The constructor's second argument is
		// the separator found in the input, and asString takes the separator used for output. A
		// 20-character key with no separators parses too. Three groups are rejected, and so is a
		// '!' in the key.
		assertEquals("ABCDE-FGHIJ-KLMNO-PQRST", new ProductActivationKey("abcde-fghij-klmno-pqrst", null).toString());
		assertEquals("ABCDE/FGHIJ/KLMNO/PQRST", new ProductActivationKey("ABCDE FGHIJ KLMNO PQRST", " ").asString("/"));
		assertEquals("ABCDEFGHIJKLMNOPQRST", new ProductActivationKey("ABCDEFGHIJKLMNOPQRST", null).asString(""));
		assertThrows(OrionException.class, () -> new ProductActivationKey("ABCDE-FGHIJ-KLMNO", null));
		assertThrows(OrionException.class, () -> new ProductActivationKey("ABCDE-FGHIJ-KLMNO-PQRS!", null));
		// A generated key round-trips through its own text form.
		String generated = new ProductActivationKey().toString();
		assertEquals(generated, new ProductActivationKey(generated, null).toString());
	}

	@Test
	void hardwareHashMatching() throws Exception {
		// Hardware descriptions are key = value lines. oneShared keeps eth1's MAC and matches.
		// noneShared has no MAC in common and does not match. otherMachine shares eth1's MAC but
		// differs in cpus, and it does not match either.
		String fixed = "os = Linux\narch = amd64\ncpus = 2\nprimary_root_name = /\nprimary_root_size = 100\n";
		byte[] ref = (fixed + "nics = 2\nnic[0].name = eth0\nnic[0].mac = 001122334455\n"
				+ "nic[1].name = eth1\nnic[1].mac = 00aabbccddee").getBytes(StandardCharsets.UTF_8);
		byte[] oneShared = (fixed + "nics = 2\nnic[0].name = wlan0\nnic[0].mac = 0099887766aa\n"
				+ "nic[1].name = eth1\nnic[1].mac = 00aabbccddee").getBytes(StandardCharsets.UTF_8);
		byte[] noneShared = (fixed + "nics = 1\nnic[0].name = wlan0\nnic[0].mac = 0099887766aa")
				.getBytes(StandardCharsets.UTF_8);
		byte[] otherMachine = new String(oneShared, StandardCharsets.UTF_8).replace("cpus = 2", "cpus = 4")
				.getBytes(StandardCharsets.UTF_8);
		assertTrue(OrionUtils.testMatchingHash(oneShared, ref));
		assertFalse(OrionUtils.testMatchingHash(noneShared, ref));
		assertFalse(OrionUtils.testMatchingHash(otherMachine, ref));
	}
}
