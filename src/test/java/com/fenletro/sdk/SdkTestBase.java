/*
 * Base for the SDK's Robolectric tests. Before each test it starts a new PlatformStandIn with the
 * proxy settings pointed at it, grants READ_PHONE_STATE and resets the SDK's Global fields. After
 * each test it clears the SDK's UI manager and floating ball, then stops the server. The helpers
 * build on one another: startGame opens the example game and waits for init's request, openLogin
 * follows the intent the game started to MainActivity, and logIn fills the login page and waits
 * for the game's loginInfo. waitFor interleaves main-looper runs with real sleeps, so work on
 * other threads can progress while a condition is polled. View helpers find views by resource name
 * through FileUtil.getResIdFromFileName.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenletro.example.ExampleGameActivity;
import com.fenletro.sdk.activity.MainActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.RoundView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import platform.PlatformStandIn;

/**
 * Starts the stand-in platform behind the proxy setting and drives the example game into the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * One server per test; a test may stop it and assign a new one.
	 */
	protected PlatformStandIn standIn;
	/**
	 * Null until startGame; reopenLogin sets it back to null so that openLogin starts a new game.
	 */
	protected ExampleGameActivity game;
	protected ActivityController<ExampleGameActivity> gameController;
	/**
	 * Controller of the login activity, kept so that reopenLogin can tear it down.
	 */
	protected ActivityController<MainActivity> main;

	@Before
	public void startStandIn() throws Exception {
		// Sets the proxy properties to this server's ports, so every URL the SDK opens reaches it.
		standIn = PlatformStandIn.startAsProxy();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// a new process: the SDK's own statics start over
		Global.userName = "";
		Global.contact = null;
		Global.realIdent = Global.isRealIdent = false;
		Global.isReadMsg = Global.isReadNew = "";
	}

	@After
	public void stopStandIn() {
		// Clears the SDK's current UI so the next test doesn't find this test's views there.
		MiddleManager.getInstance().clear();
		if (RoundView.getExistInstance() != null) {
			RoundView.getExistInstance().removeView();
		}
		// Stopped last, after the UI is torn down.
		standIn.stop();
	}

	/** Starts the example game with these extras (name, value, ...) and waits for init's request. */
	protected ExampleGameActivity startGame(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class);
		// Extras come in pairs, with the name at even indexes and the value after it; an odd count
		// throws on the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup() runs create, start and resume; the game's start sends init's request.
		gameController = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
		game = gameController.get();
		// This waits only for the request to arrive. idle() then runs main-thread work once more,
		// but handling the answer may still come later. If the game was already started in this
		// test, the earlier request is still in the log and this returns at once.
		waitFor(() -> standIn.lastRequest("register4Status.html") != null);
		idle();
		return game;
	}

	/** The intent that the given activity started last, which must open the given type. */
	private static Intent started(Activity from, Class<? extends Activity> type) {
		// Robolectric removes the intent from the started queue as it returns it, so each start
		// can be followed once.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The null check comes first; the message shows what was started instead.
		assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(type.getName()));
		return next;
	}

	/** Opens the activity that the given one started last. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		// Built from the started intent, so its extras reach the new activity.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	protected MainActivity openLogin() {
		if (game == null) {
			startGame();
		}
		// MainActivity must be the last thing the game started.
		main = Robolectric.buildActivity(MainActivity.class, started(game, MainActivity.class)).setup();
		return main.get();
	}

	/** The game starts again and opens the login page anew. */
	protected MainActivity reopenLogin() {
		// Only the login activity is destroyed; the old game activity is simply dropped.
		main.pause().stop().destroy();
		game = null;
		return openLogin();
	}

	/** A registered player logs in from the example game. */
	protected MainActivity logIn(String code, String password) {
		MainActivity login = openLogin();
		type(ui(), "edit_user", code);
		type(ui(), "edit_pwd", password);
		click(ui(), "login");
		// A login that fails never sets loginInfo, so it ends in waitFor's timeout.
		waitFor(() -> game.loginInfo != null);
		return login;
	}

	protected void waitFor(BooleanSupplier condition) {
		// At most 500 rounds of about 20 ms each, so roughly 10 s plus the work done.
		for (int i = 0; i < 500; i++) {
			// Run before each check so that results posted to the main looper are applied first.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The SDK shows failures as toasts, so the latest one says why the wait failed.
		throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** The last request to this path reached the platform over https. */
	protected void assertOverTls(String pathEnd) {
		// A request to pathEnd must already be logged; otherwise lastRequest gives null and get
		// fails.
		assertEquals(pathEnd, "https", standIn.lastRequest(pathEnd).get("scheme"));
	}

	protected void waitForToast(String text) {
		// Compares only the latest toast, so a toast that was already replaced by a later one
		// never matches.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The device has this app installed, from this apk where one is given. */
	protected static void install(String packageName, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The given apk path, which may be null, becomes both source directories of the installed
		// app.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Presses a button of the latest alert dialog. */
	protected static void press(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// performClick is true only when the button has a click listener; idle() then runs what
		// the click posted.
		assertTrue(dialog.getButton(which).performClick());
		idle();
	}

	protected static String alertText() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest == null) {
			return "";
		}
		ShadowAlertDialog dialog = shadowOf(latest);
		// Title and message joined by "|", so a check on the title can use startsWith.
		return dialog.getTitle() + "|" + dialog.getMessage();
	}

	protected static void idle() {
		// Runs only the tasks that are due now; it doesn't advance the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The login page or the account page that is in front. */
	protected static View ui() {
		// The child view of MiddleManager's current UI; this needs a UI to be showing.
		return MiddleManager.getInstance().getCurrentUI().getChild();
	}

	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(View root, String id) {
		// Ids are looked up by name at runtime, as the SDK's layouts name them.
		V found = (V) root.findViewById(FileUtil.getResIdFromFileName(root.getContext(), "id", id));
		assertTrue("no view " + id, found != null);
		return found;
	}

	protected static void click(View root, String id) {
		// Asserts that a listener handled the click, then runs what it posted.
		assertTrue(view(root, id).performClick());
		idle();
	}

	/**
	 * Sets the text only, with no focus or key events.
	 */
	protected static void type(View root, String id, String text) {
		((TextView) view(root, id)).setText(text);
	}
}
