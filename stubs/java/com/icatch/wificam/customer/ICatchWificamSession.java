// Stand-in for the iCatch Wi-Fi camera SDK's session (com.icatch.wificam.customer), which no
// registry serves. No network: preparing a session always succeeds and opens a property client
// that keeps the camera's values for this session.
package com.icatch.wificam.customer;

public class ICatchWificamSession {
	private ICatchWificamProperty propertyClient;

	public boolean prepareSession() {
		propertyClient = new ICatchWificamProperty();
		return true;
	}

	public boolean destroySession() {
		propertyClient = null;
		return true;
	}

	public ICatchWificamProperty getPropertyClient() {
		return propertyClient;
	}
}
