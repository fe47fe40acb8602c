/*
 * Exercises the gift list and gift claiming on ContentActivity's gift tab against standIn, which
 * records every request. The list shows 20 gifts per page. Pulling far enough refreshes it, and
 * scrolling to the last row asks for the next page until a page adds nothing. A failed page is
 * asked for again later. A logged-in player can claim a gift once and gets its code on the
 * clipboard.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenletro.sdk.activity.ContentActivity;
import com.fenletro.sdk.activity.GiftDetailActivity;
import com.fenletro.sdk.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import platform.PlatformStandIn;

public class GiftTest extends SdkTestBase {
	private ContentActivity content;
	private ListView list;

	private void openGifts() {
		if (game == null) {
			startGame();
		}
		Intent intent = new Intent(game, ContentActivity.class).putExtra("index", 0);
		content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		list = ((PullToRefreshListView) view(root(content), "lewan_gift_list")).getRefreshableView();
		// Blocks until the first page of 20 is shown.
		waitFor(() -> list.getAdapter().getCount() == 20);
	}

	private int pagesAsked() {
		int pages = 0;
		for (java.util.Map<String, String> r : standIn.requests()) {
			// Counts only gift-list page requests, with the initial load and any refresh included.
			pages += r.get("path").endsWith("getGiftList.html") ? 1 : 0;
		}
		return pages;
	}

	private static void pull(PullToRefreshListView view, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, toY, 0));
		// Moves from y 10 to toY in one gesture; 60 is too short to refresh, as the next assertion
		// shows, while 400 starts one.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
		idle();
	}

	@Test
	public void theListPullsToRefreshAndPagesOnToTheLast() {
		openGifts();
		PullToRefreshListView pullView = view(root(content), "lewan_gift_list");
		pull(pullView, 60);
		assertEquals(1, pagesAsked());
		pull(pullView, 400);
		assertTrue(pullView.isRefreshing());
		waitFor(() -> pagesAsked() == 2);
		// A refresh asks for page 1 again rather than the next page.
		assertEquals("1", standIn.lastRequest("getGiftList.html").get("pageIndex"));
		waitFor(() -> {
			// Advances the main looper one second per check until the refresh indicator ends.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !pullView.isRefreshing();
		});
		// Refreshing replaced the rows; it did not append a second 20.
		assertEquals(20, list.getAdapter().getCount());

		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 40);
		list.setSelection(39);
		waitFor(() -> list.getAdapter().getCount() == 45);
		list.setSelection(44);
		// Five requests: the initial load, the refresh, the pages that made 40 and 45, and one
		// more at 45 that added nothing. After that, reaching the end again asks for nothing.
		waitFor(() -> pagesAsked() == 5 && view(root(content), "loading").getVisibility() == View.GONE);
		list.setSelection(0);
		idle();
		list.setSelection(44);
		idle();
		assertEquals(5, pagesAsked());
	}

	@Test
	public void aFailedRefreshEndsItsIndicatorAndAFailedPageIsAskedAgain() throws Exception {
		openGifts();
		PullToRefreshListView pullView = view(root(content), "lewan_gift_list");
		standIn.stop();
		pull(pullView, 400);
		// With the server stopped, the refresh fails with a network toast and its indicator is
		// reset.
		waitForToast("连接网络失败,请检查您的网络连接");
		assertFalse(pullView.isRefreshing());
		list.setSelection(19);
		waitFor(() -> view(root(content), "loading").getVisibility() == View.GONE);
		standIn = PlatformStandIn.startAsProxy();
		list.setSelection(0);
		idle();
		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 40);
		// The page that failed, number 2, is asked for again once the list is scrolled away and
		// back.
		assertEquals("2", standIn.lastRequest("getGiftList.html").get("pageIndex"));
	}

	@Test
	public void aGiftIsClaimedOnceByALoggedInPlayerAndItsCodeCopied() {
		openGifts();
		view(list.getChildAt(0), "lewan_gift_getbtn").performClick();
		assertEquals("亲, 您还没有登录", ShadowToast.getTextOfLatestToast());

		standIn.addUser("player1", "secret1");
		logIn("player1", "secret1");
		openGifts();
		view(list.getChildAt(0), "lewan_gift_getbtn").performClick();
		GiftDetailActivity detail = follow(content, GiftDetailActivity.class);
		Spinner types = view(root(detail), "lewan_giftdetail_type_spinner");
		Spinner servers = view(root(detail), "lewan_giftdetail_server_spinner");
		// There are three type entries; clicking claim before choosing one shows the choose-type
		// toast, so the default entry counts as no choice.
		waitFor(() -> types.getAdapter().getCount() == 3);
		click(root(detail), "lewan_giftdetail_btn");
		assertEquals("请选择礼包类型", ShadowToast.getTextOfLatestToast());

		types.setSelection(1);
		waitFor(() -> servers.getAdapter().getCount() == 4);
		assertEquals("全服通用", servers.getAdapter().getItem(1));
		servers.setSelection(1);
		idle();
		click(root(detail), "lewan_giftdetail_btn");
		waitFor(() -> alertText().startsWith("领取成功,礼包码:"));
		// The all-server entry sends an empty serverId.
		assertEquals("", standIn.lastRequest("doGetGift.html").get("serverId"));
		// Takes the text between the first colon and the first bar: for X:ABC|Y the code is ABC.
		String code = alertText().split(":")[1].split("\\|")[0];
		// The positive button copies the code to the clipboard.
		press(DialogInterface.BUTTON_POSITIVE);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		click(root(detail), "lewan_giftdetail_btn");
		waitFor(() -> alertText().startsWith("您已领取过该礼包"));
		types.setSelection(2);
		// Type 2 fetches its servers with typeId 102. No server is selected afterwards, so
		// claiming shows the choose-server toast.
		waitFor(() -> "102".equals(standIn.lastRequest("getNewServers.html").get("typeId")));
		idle();
		click(root(detail), "lewan_giftdetail_btn");
		assertEquals("请选择区服", ShadowToast.getTextOfLatestToast());
		click(root(detail), "goback");
		assertTrue(detail.isFinishing());
	}
}
