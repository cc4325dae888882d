package com.QUASANIA.icam.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What several tests share: the stub backend in this JVM, and waiting for work on other threads. */
public final class TestSupport {
	private TestSupport() {
	}

	public static StubServer server() {
		return StubServer.ensureStarted();
	}

	/** Runs the main looper until the condition holds; xUtils answers from its own threads. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
