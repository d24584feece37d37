package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

/**
 * Determines the default tracing facility: when <basedir>/jservertrace.properties
 * exists, java.util.logging is configured from it; otherwise the JDK's default stays.
 */
public class JServerTraceProperties {

	private static final String TRACE_FILE = "jservertrace.properties";

	public JServerTraceProperties() throws IOException {
		// Needs JServerProperties constructed first; with a null basedir the name resolves against
		// the working directory.
		File file = new File(JServerProperties.getBasedir(), TRACE_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				// Replaces the whole logging configuration, not just some entries.
				LogManager.getLogManager().readConfiguration(in);
			}
		}
	}
}
