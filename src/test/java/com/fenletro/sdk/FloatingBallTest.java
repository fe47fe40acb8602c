/*
 * Drives the floating ball that appears with the game, through Robolectric. It covers dragging,
 * and keeping the dragged place across pause and resume. It covers the popup buttons that open
 * ContentActivity at a tab index and the confirmed hide. It also covers the client app launch or
 * offer, the plug-in offer, and the customer-service call and chat. Each test starts the game
 * through SdkTestBase and reaches controls by their id names.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fenletro.sdk.activity.ContentActivity;
import com.fenletro.sdk.activity.KefuActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.util.RoundView;
import com.fenletro.sdk.wedgit.PagerSlidingTabStrip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatingBallTest extends SdkTestBase {

	/**
	 * Read again on every call, so after a hide it reflects the instance's current view, which the
	 * hide test expects to be null.
	 */
	private static View ball() {
		return RoundView.getExistInstance().view;
	}

	/** Taps the ball and returns its popup. */
	private static View popup() {
		// performClick returns true only when a click listener ran, so this fails early if the
		// ball lost its handler; the popup is then the latest PopupWindow the application shadow
		// recorded.
		assertTrue(ball().performClick());
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void pauseAndResumeTheGame() {
		gameController.pause().resume();
	}

	@Test
	public void theBallShowsWithTheGameDragsAndKeepsItsPlace() {
		startGame();
		assertTrue(ball().isAttachedToWindow());
		touch(ball(), MotionEvent.ACTION_DOWN, 10, 200);
		touch(ball(), MotionEvent.ACTION_MOVE, 60, 230);
		touch(ball(), MotionEvent.ACTION_UP, 60, 230);
		// Pausing and resuming checks that the dragged position survives the game's lifecycle, not
		// just the drag itself.
		pauseAndResumeTheGame();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball().getLayoutParams();
		// The ball moved with the drag: x by 60 - 10 = 50, and the y check includes the 230 - 200
		// = 30 vertical move.
		assertEquals(50, params.x);
		assertEquals(30 + 470 / 2, params.y);
	}

	@Test
	public void thePopupOpensTheContentCenterOnItsTabAndTabsSwitchPages() {
		startGame();
		click(popup(), "iv_account");
		Intent next = shadowOf(game).getNextStartedActivity();
		// The account button opens the content screen on tab 1; gift and customer service use 0
		// and 2 below.
		assertEquals(1, next.getIntExtra("index", -1));
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, next).setup().get();
		ViewPager pager = view(root(content), "pager");
		assertEquals(1, pager.getCurrentItem());
		// The strip's first child is its tab row, so child 2 is the third tab, and clicking it
		// sets the pager to page 2.
		PagerSlidingTabStrip tabs = view(root(content), "tabs");
		((LinearLayout) tabs.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		click(popup(), "iv_gift");
		assertEquals(0, shadowOf(game).getNextStartedActivity().getIntExtra("index", -1));
		click(popup(), "iv_kefu");
		assertEquals(2, shadowOf(game).getNextStartedActivity().getIntExtra("index", -1));
	}

	@Test
	public void hidingAsksFirstAndThenTheBallStaysGone() {
		startGame();
		click(popup(), "iv_hide");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Declining with concer keeps the ball; confirming with v_get below removes it for good,
		// even across pause and resume.
		click(dialog.getWindow().getDecorView(), "concer");
		assertTrue(ball().isAttachedToWindow());
		click(popup(), "iv_hide");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "v_get");
		assertNull(ball());
		pauseAndResumeTheGame();
		assertNull(ball());
	}

	@Test
	public void theClientAppOpensWhenInstalledAndIsOfferedOtherwise() {
		startGame();
		click(popup(), "iv_install");
		View offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Without the client package installed, the install button shows an offer instead of
		// launching anything.
		assertTrue(offer.isShown());
		click(offer, "icon_install_button_cancel");
		assertEquals(View.VISIBLE, ball().getVisibility());

		// Once the package is installed but has no launcher activity, the offer still appears.
		install(Global.ClientpackageName, null);
		click(popup(), "iv_install");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().isShown());
		click(offer, "icon_install_button_cancel");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = Global.ClientpackageName;
		launcher.activityInfo.name = Global.ClientpackageName + ".Main";
		// With a launcher activity resolvable for the package, the same button starts the client
		// and leaves the ball visible.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Global.ClientpackageName), launcher);
		click(popup(), "iv_install");
		assertEquals(Global.ClientpackageName, shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(View.VISIBLE, ball().getVisibility());
	}

	@Test
	public void thePluginOfferIsNotShownAgainOnceDeclinedWithItsBox() {
		startGame();
		// Counts the views added to the window manager, because the plug-in offer is added there
		// as a window.
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		int before = windows.getViews().size();
		RoundView.getExistInstance().showInstallPlugDialog(game);
		View offer = windows.getViews().get(windows.getViews().size() - 1);
		((CheckBox) view(offer, "isShow")).setChecked(true);
		// Ticking isShow before cancel removes the offer and makes the next showInstallPlugDialog
		// add no window at all.
		click(offer, "cancel");
		assertEquals(before, windows.getViews().size());
		RoundView.getExistInstance().showInstallPlugDialog(game);
		assertEquals(before, windows.getViews().size());
	}

	@Test
	public void customerServiceDialsItsNumberAndTheChatAsksBeforeClosing() {
		startGame();
		click(popup(), "iv_kefu");
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		click(root(content), "lewan_call_kefu");
		Intent call = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		KefuActivity chat = Robolectric.buildActivity(KefuActivity.class).setup().get();
		assertTrue(shadowOf((WebView) view(root(chat), "web_kefu")).getLastLoadedUrl().startsWith("http://tb.53kf.com/webCompany.php"));
		// Back asks first: concer keeps the chat open, and only v_get finishes it.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "concer");
		assertFalse(chat.isFinishing());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "v_get");
		assertTrue(chat.isFinishing());
	}
}
