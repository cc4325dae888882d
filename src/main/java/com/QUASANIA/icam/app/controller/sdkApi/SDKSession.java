package com.QUASANIA.icam.app.controller.sdkApi;

import com.icatch.wificam.customer.ICatchWificamSession;

/**
 * The one session with the camera the phone is joined to.
 */
public class SDKSession {
	private static ICatchWificamSession session;

	public static boolean prepareSession() {
		session = new ICatchWificamSession();
		return session.prepareSession();
	}

	public static void destroySession() {
		if (session != null) {
			session.destroySession();
			session = null;
		}
	}

	public static ICatchWificamSession getSession() {
		return session;
	}
}
