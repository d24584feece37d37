package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The J WBEM Server settings, read from <basedir>/jserver.properties.
 * The static getters return what the last constructor call loaded.
 */
public class JServerProperties {

	private static final String PROPERTIES_FILE = "jserver.properties";

	private static final String CLASSPATH = "com.ws.jserver.classpath";

	private static final String BINDIP = "com.ws.jserver.bindip";

	private static final String OMCAPROPERTIESFILE = "com.ws.jserver.omcapropertiesfile";

	private static String mBasedir;

	/**
	 * Starts empty, so the getters return null rather than throw before any constructor call.
	 */
	private static Properties mProperties = new Properties();

	private static String mServerhost;

	/**
	 * Reads <basedir>/jserver.properties; a missing or unreadable file throws.
	 */
	public JServerProperties(String basedir) throws IOException {
		Properties props = new Properties();
		// Loading into a fresh Properties first means a missing or unreadable file leaves the
		// previously loaded settings and basedir untouched.
		try (InputStream in = new FileInputStream(new File(basedir, PROPERTIES_FILE))) {
			props.load(in);
		}
		mBasedir = basedir;
		mProperties = props;
	}

	public static String getBasedir() {
		return mBasedir;
	}

	public static String getClassPath() {
		// Each getter returns null when its key is absent from the file.
		return mProperties.getProperty(CLASSPATH);
	}

	public static String getBindIP() {
		return mProperties.getProperty(BINDIP);
	}

	public static String getOMCAPropertiesFile() {
		return mProperties.getProperty(OMCAPROPERTIESFILE);
	}

	/** The address the server binds to, as worked out at start. */
	public static void setServerhost(String serverhost) {
		mServerhost = serverhost;
	}

	public static String getServerhost() {
		return mServerhost;
	}
}
