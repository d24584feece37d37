/*
 * Stand-in for the J WBEM Server class that the launcher loads; the real server is not
 * in this repository. It only opens a plain HTTP server so that the launcher's start and
 * stop can run. Compiled into target/stubs/, never into the jar.
 */
package com.ws.wbem.jserver;

import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

public class JWBEMServer {

	private static final Logger LOG = Logger.getLogger(JWBEMServer.class.getName());

	private static JWBEMServerProtocolData mEmbedded;

	private static HttpServer mServer;

	public static void setEmbedded(JWBEMServerProtocolData data) {
		mEmbedded = data;
	}

	public static Object StartJWBEMServer(JServerProperties props) throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(JServerProperties.getServerhost(), 0), 0);
		mServer.start();
		LOG.info("listening on " + mServer.getAddress());
		return mServer;
	}

	public static void close() {
		mServer.stop(0);
	}
}
