/*
 * Drives the personal center, ContentActivity opened with index 1, through the SDK's views against
 * the platform. It covers binding a phone with its SMS code, including bad input, a stopped server
 * and a phone held by another account. It also covers changing the bound phone, modifying the
 * password with or without a phone, and the floating ball's unread marker. open() registers
 * player1 with the given phone ("" for none), logs in, builds the center and clicks one page's
 * tab. text() reads views of that center. sentCode() polls the server for the code it stored,
 * since no SMS is sent.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.sdk.activity.ContentActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.RoundView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import platform.PlatformStandIn;
import java.time.Duration;

public class UserCenterTest extends SdkTestBase {
	/**
	 * Set by open(); text() and the waits read its views.
	 */
	private ContentActivity center;

	/** A player logs in and opens one page of the personal center. */
	private View open(String phone, String page) {
		// addUser returns the User, so the phone is set before login.html hands it to the SDK as
		// contact.
		standIn.addUser("player1", "secret1").phone = phone;
		logIn("player1", "secret1");
		center = Robolectric.buildActivity(ContentActivity.class, new Intent(game, ContentActivity.class).putExtra("index", 1)).setup().get();
		click(root(center), page);
		return root(center);
	}

	private String text(String id) {
		return ((TextView) view(root(center), id)).getText().toString();
	}

	private String sentCode(String phone) {
		// The code exists only once the server has handled the request.
		waitFor(() -> standIn.codeFor(phone) != null);
		return standIn.codeFor(phone);
	}

	@Test
	public void aPhoneIsBoundWithItsSmsCode() throws Exception {
		View page = open("", "lewan_uc_bind_phone");
		type(page, "icon_bangding_ph_vc", "123");
		click(page, "icon_bangding_vc_image");
		waitForToast("手机号不合法");
		// With the server stopped, the next code request fails with the timeout toast.
		standIn.stop();
		type(page, "icon_bangding_ph_vc", "13900139000");
		click(page, "icon_bangding_vc_image");
		waitForToast("连接超时,请稍后重试!!!");
		// After that failure the phone field stays enabled, so the player can try again.
		assertTrue(view(page, "icon_bangding_ph_vc").isEnabled());
		// A new server has an empty users map, so player1 is added again with phone "". The SDK
		// keeps its login from before.
		standIn = PlatformStandIn.startAsProxy();
		standIn.addUser("player1", "secret1");
		click(page, "icon_bangding_vc_image");
		String code = sentCode("13900139000");
		// The wrong code fails without consuming the stored one, so the same code still works
		// below.
		type(page, "icon_bangding_input_vc", "x" + code);
		click(page, "icon_bangding_ok");
		waitForToast("验证码错误");
		type(page, "icon_bangding_input_vc", code);
		click(page, "icon_bangding_ok");
		waitForToast("绑定手机成功");
		assertOverTls("bind.html");
		// handle() records the request method for every request.
		assertEquals("POST", standIn.lastRequest("bind.html").get("method"));
		assertEquals("13900139000", standIn.user("player1").phone);
		// The SDK keeps the newly bound phone in Global.contact.
		assertEquals("13900139000", Global.contact);
		assertTrue(center.isFinishing());
	}

	@Test
	public void aPhoneHeldByAnotherAccountIsBoundAfterConfirming() {
		standIn.addUser("other", "pw0000").phone = "13900139000";
		View page = open("", "lewan_uc_bind_phone");
		type(page, "icon_bangding_ph_vc", "13900139000");
		click(page, "icon_bangding_vc_image");
		// verifyCode.html answers with success but sends no code when another account holds the
		// phone, and the SDK shows a dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(alertText().startsWith("该手机号已绑定其他帐号"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The code exists only after confirming, through the request sent when the positive button
		// is pressed.
		type(page, "icon_bangding_input_vc", sentCode("13900139000"));
		click(page, "icon_bangding_ok");
		waitForToast("绑定手机成功");
		assertEquals("13900139000", standIn.user("player1").phone);
		// bindPhone clears the phone of the account that held it.
		assertEquals("", standIn.user("other").phone);
	}

	@Test
	public void theBoundPhoneIsChangedWithTheOldOnesCode() {
		View page = open("13800138000", "lewan_uc_bind_phone");
		// The bound phone is shown masked, keeping the first 3 and last 4 digits: 13800138000
		// becomes 138****8000.
		assertEquals("138****8000", text("icon_bangding_ph_vc"));
		click(page, "Changethebinding");
		assertEquals("138****8000", text("icon_oldPhoneNum"));
		click(page, "icon_bangding_change");
		// The code goes to the old phone; upd_bindPhone.html checks it against oldPhoneNum.
		type(page, "icon_changebang_input_vc", sentCode("13800138000"));
		type(page, "icon_newPhoneNum", "13700137000");
		click(page, "icon_changebang_ok");
		waitForToast("更改绑定手机成功");
		assertOverTls("upd_bindPhone.html");
		assertEquals("13700137000", standIn.user("player1").phone);
	}

	@Test
	public void thePasswordIsModifiedAfterTheSmsCodeAndLogsIn() {
		View page = open("13800138000", "lewan_uc_modify_pwd");
		assertTrue(text("changePwdcodetitle").contains("138****8000"));
		click(page, "Getverificationcode");
		type(page, "Getcode", sentCode("13800138000"));
		click(page, "GetverificationNext");
		// The new-password form replaces the code step only after the code is accepted, so this
		// waits for its username view.
		waitFor(() -> root(center).findViewById(FileUtil.getResIdFromFileName(center, "id", "lewan_change_username")) != null);
		assertEquals("player1", text("lewan_change_username"));
		type(page, "lewan_change_newps", "new222");
		click(page, "lewan_change_submit_btn");
		waitForToast("密码修改成功");
		assertOverTls("changePassword_updPwd.html");
		// Cleared so that the wait below sees only the new login.
		game.loginInfo = null;
		reopenLogin();
		// Advances the main looper's clock by 3 seconds so that tasks posted with a delay run; the
		// login that follows happens without typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> game.loginInfo != null);
		// The login sends the password stored by the change, not the one typed at the start.
		assertEquals(standIn.lastRequest("changePassword_updPwd.html").get("password"), game.loginInfo.get("password"));
	}

	@Test
	public void withoutABoundPhoneThePasswordIsModifiedAtOnce() {
		View page = open("", "lewan_uc_modify_pwd");
		type(page, "lewan_change_newps", "new333");
		click(page, "lewan_change_submit_btn");
		waitForToast("密码修改成功");
	}

	@Test
	public void theBallBlinksUntilMessagesAndNewsAreRead() throws Exception {
		View page = open("", "lewan_uc_message");
		// Clicking the ball opens a popup whose tv_msg marks unread items; getMsgNum.html reports
		// 2.
		assertTrue(RoundView.getExistInstance().view.performClick());
		View dot = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor(() -> view(dot, "tv_msg").getVisibility() == View.VISIBLE);
		ListView list = view(page, "lewan_msg_list");
		// The list fills asynchronously from getMsgList.html, one row per message.
		waitFor(() -> list.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			// Each item opens a dialog whose WebView loads that message's detail by id (m1, then
			// m2).
			list.performItemClick(list.getChildAt(i), i, i);
			WebView detail = view(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "lewan_msg_web");
			assertTrue(shadowOf(detail).getLastLoadedUrl().endsWith("getMsgDetail.html?id=m" + (i + 1)));
		}
		click(page, "lewan_uc_news");
		// The news WebView is reached through the child layout of userCenter, first child of its
		// first child.
		WebView news = (WebView) ((ViewGroup) ((ViewGroup) view(page, "userCenter")).getChildAt(0)).getChildAt(0);
		assertEquals("https://www.newsportal.example/NewInfo/newsForSdkPage.html", shadowOf(news).getLastLoadedUrl());
		// The SDK registers this object as jsObj on the news page. The test calls it as the page's
		// script would, using reflection because its class is not visible here.
		Object jsObj = shadowOf(news).getJavascriptInterface("jsObj");
		Method read = jsObj.getClass().getMethod("msgIsRead", String.class, String.class);
		read.setAccessible(true);
		// Marks the news item n1 read; with the messages already opened, the marker must then
		// hide.
		read.invoke(jsObj, "n1", "0");
		waitFor(() -> view(dot, "tv_msg").getVisibility() == View.GONE);
	}
}
