/*
 * Writes a jserver.properties into a temporary base directory and names that directory in a system
 * property. The tests then drive StartJWBEMServer through usage output, a command-line start,
 * embedded starts, and stop-then-restart. Server state is static across tests, so each successful
 * start is paired with a stop.
 */
package com.ws.wbem.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartJWBEMServerTest {

	private static Path basedir;

	@BeforeClass
	public static void writeSettings() throws Exception {
		basedir = Files.createTempDirectory("jserver");
		// Absolute, with a trailing slash, so the entry is read as a directory of classes.
		String stubs = Paths.get("target", "stubs").toAbsolutePath() + "/";
		Files.writeString(basedir.resolve("jserver.properties"),
				"com.ws.jserver.classpath=" + stubs + "\n"
				+ "com.ws.jserver.bindip=127.0.0.1\n"
				+ "com.ws.jserver.omcapropertiesfile={0}/omca.properties\n");
		System.setProperty("com.ws.jserver.basedir", basedir.toString());
	}

	@AfterClass
	public static void clearSettings() {
		// Cleared so other test classes do not see this base directory.
		System.clearProperty("com.ws.jserver.basedir");
	}

	@Test
	public void usagePrintsTextAndExitsWithStatusOne() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classes = new File(StartJWBEMServer.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		// Run in its own JVM because the usage path ends the process with status 1.
		Process p = new ProcessBuilder(java, "-cp", classes, StartJWBEMServer.class.getName(), "-h")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.waitFor());
		assertTrue(out, out.startsWith("java -jar jserver.jar"));
		assertTrue(out, out.contains("com.ws.jserver.basedir"));
	}

	@Test
	public void commandLineStartReadsSettingsAndEmptiesPortFile() throws Exception {
		Path portFile = basedir.resolve("omca.properties");
		// Pre-filled so an empty file afterwards shows the start truncated it.
		Files.writeString(portFile, "port=1234\n");
		StartJWBEMServer.main(new String[0]);
		try {
			assertEquals(0, Files.size(portFile));
			// The server host is expected to be the bindip value from the properties.
			assertEquals("127.0.0.1", JServerProperties.getServerhost());
			try {
				StartJWBEMServer.startServer();
				fail("a second start must be refused");
			} catch (RuntimeException expected) {
				// A start while one is running must throw, with the cause naming the running
				// server.
				assertTrue(expected.getCause().getMessage().contains("already running"));
			}
		} finally {
			StartJWBEMServer.stopServer();
		}
	}

	@Test
	public void embeddedStartRejectsInvalidData() {
		// Null data, a null protocol array, and an array holding a protocol with null end points
		// are each expected to be refused with false.
		assertFalse(StartJWBEMServer.startServer((JWBEMServerProtocolData) null));
		assertFalse(StartJWBEMServer.startServer(new JWBEMServerProtocolData(null)));
		assertFalse(StartJWBEMServer.startServer(new JWBEMServerProtocolData(new Protocol[] {
				new Protocol(true, new EndPoint[] { new EndPoint(false) }),
				new Protocol(true, null),
				new Protocol(false, new EndPoint[] { new EndPoint(true) }) })));
	}

	@Test
	public void embeddedStartWithValidData() {
		JWBEMServerProtocolData data = new JWBEMServerProtocolData(new Protocol[] {
				new Protocol(true, new EndPoint[] { new EndPoint(false), new EndPoint(true) }) });
		assertTrue(StartJWBEMServer.startServer(data));
		assertTrue(StartJWBEMServer.stopServer());
	}

	@Test
	public void stopAllowsANewStart() {
		// A stop must clear the running state so the next start succeeds.
		assertTrue(StartJWBEMServer.startServer());
		assertTrue(StartJWBEMServer.stopServer());
		assertTrue(StartJWBEMServer.startServer());
		assertTrue(StartJWBEMServer.stopServer());
	}
}
