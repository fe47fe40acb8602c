/*
 * The start: runs the stand-in platform server and the example game under Robolectric, follows the
 * game into the SDK's login page and prints the texts of that page, then the request that init sent.
 * Run it with: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.fenletro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void start() throws Exception {
		PlatformStandIn standIn = PlatformStandIn.startAsProxy();
		try {
			// the player lets the game read the phone's state
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			// setup drives create, start and resume; the login page that onCreate opens is
			// recorded by Robolectric as an Intent and not launched.
			Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
			// getNextStartedActivity hands back that recorded Intent, which then builds the SDK's
			// MainActivity the game asked for.
			Activity login = Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
			for (int i = 0; i < 200 && standIn.lastRequest("register4Status.html") == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== the screen that the game reached: " + login.getClass().getSimpleName());
			print(login.getWindow().getDecorView());
			System.out.println("== the stand-in received from init: " + standIn.lastRequest("register4Status.html"));
		} finally {
			standIn.stop();
		}
	}

	/**
	 * Walks the view tree depth first and skips views that are not visible, together with their
	 * children. EditText is tested before TextView, since it is one, so fields print their hint in
	 * brackets and TextViews with empty text print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
