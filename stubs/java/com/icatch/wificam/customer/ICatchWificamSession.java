// Stand-in for the iCatch Wi-Fi camera SDK's session (com.icatch.wificam.customer), which no
// registry serves. No network: preparing a session always succeeds and opens the camera's
// property client.
package com.icatch.wificam.customer;

public class ICatchWificamSession {
	private boolean prepared;

	public boolean prepareSession() {
		prepared = true;
		return true;
	}

	public boolean destroySession() {
		prepared = false;
		return true;
	}

	public ICatchWificamProperty getPropertyClient() {
		return prepared ? ICatchWificamProperty.camera : null;
	}
}
