package com.ws.wbem.jserver.embed;

/** The protocols that an embedding program hands to StartJWBEMServer.startServer. */
public class JWBEMServerProtocolData {

	private final Protocol[] mSupportedProtocols;

	public JWBEMServerProtocolData(Protocol[] supportedProtocols) {
		// The array is kept as given, not copied, and may be null.
		mSupportedProtocols = supportedProtocols;
	}

	public Protocol[] getSupportedProtocols() {
		return mSupportedProtocols;
	}
}
