package com.ws.wbem.jserver.embed;

/** An end point of a protocol that an embedding program hands to the server. */
public class EndPoint {

	private final boolean mEnabledDefault;

	/**
	 * The flag is fixed once built; nothing here changes it.
	 */
	public EndPoint(boolean enabledDefault) {
		mEnabledDefault = enabledDefault;
	}

	public boolean getEnabledDefault() {
		return mEnabledDefault;
	}
}
