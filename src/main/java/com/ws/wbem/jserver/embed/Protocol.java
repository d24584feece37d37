package com.ws.wbem.jserver.embed;

/** A protocol that an embedding program hands to the server, with its end points. */
public class Protocol {

	private final boolean mEnabledDefault;

	private final EndPoint[] mEndPoints;

	public Protocol(boolean enabledDefault, EndPoint[] endPoints) {
		mEnabledDefault = enabledDefault;
		// Stored as given; the array may be null, and later changes to it show through.
		mEndPoints = endPoints;
	}

	public boolean getEnabledDefault() {
		return mEnabledDefault;
	}

	public EndPoint[] getEndPoints() {
		return mEndPoints;
	}
}
