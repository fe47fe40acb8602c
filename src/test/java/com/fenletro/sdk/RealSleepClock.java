/*
 * A Robolectric shadow in which SystemClock.sleep blocks the calling thread for the real time
 * asked; every other SystemClock method comes from ShadowPausedSystemClock.
 */
package com.fenletro.sdk;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep sleeps for real, as on a device: the SDK's background loops pace themselves with it.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set, so the sleeping loop can see it after sleep returns
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
