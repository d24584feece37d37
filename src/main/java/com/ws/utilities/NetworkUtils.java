package com.ws.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Network helpers for the launcher. */
public class NetworkUtils {

	/**
	 * @return this machine's own IP address as text
	 */
	public static String getLocalIPAddress() throws UnknownHostException {
		// May return a loopback address, depending on host name resolution.
		return InetAddress.getLocalHost().getHostAddress();
	}

	private NetworkUtils() {}
}
