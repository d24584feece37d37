package com.ws.wbem.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StartJWBEMServerTest {

	@Test
	public void usagePrintsTextAndExitsWithStatusOne() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classes = new File(StartJWBEMServer.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(java, "-cp", classes, StartJWBEMServer.class.getName(), "-h")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.waitFor());
		assertTrue(out, out.startsWith("java -jar jserver.jar"));
		assertTrue(out, out.contains("com.ws.jserver.basedir"));
	}
}
