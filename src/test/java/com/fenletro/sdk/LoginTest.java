/*
 * Covers the login screen inside MainActivity, whose current page MiddleManager keeps. It tests
 * password login and what the game receives, the field checks, and quick login with the saved
 * account. It also tests both registration modes, password reset and change, the identity check,
 * and page history. Accounts and settings such as registWay and openRealIdent are set on standIn
 * before the screen opens, because the screen fetches them from the server.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletro.sdk.activity.MainActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.Regist;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.util.MD5;
import com.fenletro.sdk.view.FindPwdView;
import com.fenletro.sdk.view.LoginView;
import com.fenletro.sdk.view.ModifyPwdView;
import com.fenletro.sdk.view.RealIdentView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import java.time.Duration;

public class LoginTest extends SdkTestBase {

	private static Regist saved(String code) throws Exception {
		// Reads the first Regist row for an account from the userInfo.db database that the SDK
		// keeps.
		return x.getDb(new DbManager.DaoConfig().setDbName("userInfo.db")).selector(Regist.class).where("code", "=", code).findFirst();
	}

	private static boolean showing(Class<?> view) {
		// Requires an exact class match, so a subclass of the page would not count.
		return MiddleManager.getInstance().getCurrentUI().getClass() == view;
	}

	private static void back(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aRegisteredPlayerLogsInAndTheGameIsToldWithCodeAndToken() throws Exception {
		standIn.addUser("player1", "secret1");
		MainActivity login = logIn("player1", "secret1");
		assertEquals("player1", game.loginInfo.get("code"));
		assertEquals("1001", game.loginInfo.get("app_id"));
		// The game gets the server's token and the MD5 of the password, while the saved row below
		// keeps the password as typed.
		assertEquals(standIn.user("player1").token, game.loginInfo.get("token"));
		assertEquals(MD5.md5("secret1"), game.loginInfo.get("password"));
		assertTrue(login.isFinishing());
		assertEquals("secret1", saved("player1").password);
		assertOverTls("login.html");
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldKeepsThePage() {
		standIn.addUser("player1", "secret1");
		MainActivity login = openLogin();
		// Checks run in order: an empty account is reported before an empty password, and only
		// then is the server asked.
		click(ui(), "login");
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());
		type(ui(), "edit_user", "player1");
		click(ui(), "login");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(ui(), "edit_pwd", "wrong");
		click(ui(), "login");
		waitForToast("帐号或密码错误");
		assertNull(game.loginInfo);
		assertFalse(login.isFinishing());
	}

	@Test
	public void quickLoginUsesTheSavedAccountAndBackStopsIt() {
		standIn.addUser("player1", "secret1");
		logIn("player1", "secret1");
		game.loginInfo = null;
		reopenLogin();
		// Reopening with a saved account schedules a quick login; three seconds on the main looper
		// let it run.
		assertTrue(((LoginView) MiddleManager.getInstance().getCurrentUI()).autoLoginPending);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> game.loginInfo != null);

		MainActivity third = reopenLogin();
		// The first back during the countdown stops the quick login and keeps the account filled
		// in; a second back cancels login for the game.
		back(third);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("player1", ((TextView) view(ui(), "edit_user")).getText().toString());
		assertNull(game.loginInfo);
		assertFalse(game.loginCancelled);
		back(third);
		assertTrue(game.loginCancelled);
	}

	@Test
	public void oneClickRegistrationLogsInTheNewAccount() {
		standIn.registWay = 1;
		openLogin();
		// The mode reaches Global only after the screen has asked the server for it.
		waitFor(() -> Global.registWay == 1);
		click(ui(), "register");
		waitFor(() -> game.loginInfo != null);
		String code = (String) game.loginInfo.get("code");
		// The generated account name is the failure message, and standIn must know that account.
		assertTrue(code, standIn.user(code) != null);
	}

	@Test
	public void typedRegistrationRefusesATakenAccountAndLogsInANewOne() {
		standIn.registWay = 2;
		standIn.addUser("taken", "pw1234");
		openLogin();
		type(ui(), "edit_user", "taken");
		type(ui(), "edit_pwd", "pw5678");
		click(ui(), "register");
		waitForToast("该帐号已被注册");
		// Only the account changes; the password typed before is reused.
		type(ui(), "edit_user", "newbie");
		click(ui(), "register");
		waitFor(() -> game.loginInfo != null);
		assertEquals("newbie", game.loginInfo.get("code"));
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() {
		standIn.addUser("player1", "old111").phone = "13800138000";
		openLogin();
		click(ui(), "find_pwd");
		assertTrue(showing(FindPwdView.class));
		type(ui(), "edit_phone", "13800138000");
		click(ui(), "get_code");
		// Waits until standIn has issued the SMS code for that phone before typing it.
		waitFor(() -> standIn.codeFor("13800138000") != null);
		type(ui(), "edit_code", standIn.codeFor("13800138000"));
		type(ui(), "edit_new_pwd", "new222");
		click(ui(), "reset_pwd");
		waitForToast("重置成功");
		assertOverTls("resetPwd.html");
		// A successful reset returns to the login page, where the new password works.
		assertTrue(showing(LoginView.class));
		type(ui(), "edit_user", "player1");
		type(ui(), "edit_pwd", "new222");
		click(ui(), "login");
		waitFor(() -> game.loginInfo != null);
	}

	@Test
	public void theModifiedPasswordIsSavedAndLogsIn() throws Exception {
		standIn.addUser("player1", "old111");
		logIn("player1", "old111");
		game.loginInfo = null;
		reopenLogin();
		click(ui(), "modify_pwd");
		assertTrue(showing(ModifyPwdView.class));
		assertEquals("player1", ((TextView) view(ui(), "edit_user")).getText().toString());
		type(ui(), "edit_pwd", "old111");
		type(ui(), "edit_new_pwd", "new222");
		click(ui(), "modify");
		waitFor(() -> showing(LoginView.class));
		assertOverTls("changePassword_updPwd.html");
		assertEquals("POST", standIn.lastRequest("changePassword_updPwd.html").get("method"));
		// The new password replaces the saved one and is put in the login field, so login needs no
		// typing.
		assertEquals("new222", saved("player1").password);
		assertEquals("new222", ((TextView) view(ui(), "edit_pwd")).getText().toString());
		click(ui(), "login");
		waitFor(() -> game.loginInfo != null);
	}

	@Test
	public void aPlayerWhoMustBeIdentifiedIsToldOnlyAfterTheCheck() {
		standIn.openRealIdent = 1;
		standIn.addUser("player1", "secret1");
		openLogin();
		waitFor(() -> Global.realIdent);
		type(ui(), "edit_user", "player1");
		type(ui(), "edit_pwd", "secret1");
		click(ui(), "login");
		waitFor(() -> showing(RealIdentView.class));
		// Login is not reported to the game until identification passes.
		assertNull(game.loginInfo);
		type(ui(), "edit_real_name", "张三");
		type(ui(), "edit_idcard", "123456");
		click(ui(), "realIdent");
		// A six-digit number is refused at once without waiting on the server; the 18-character
		// one below goes through.
		assertEquals("身份证号有误", ShadowToast.getTextOfLatestToast());
		type(ui(), "edit_idcard", "110101199003070011");
		click(ui(), "realIdent");
		waitFor(() -> game.loginInfo != null);
		assertTrue(standIn.user("player1").realIdent);
		assertOverTls("realIdent.html");
	}

	@Test
	public void aPageOpenedAgainComesOnTopAndBackNeverFailsWhenNothingIsLeft() {
		openLogin();
		MiddleManager pages = MiddleManager.getInstance();
		click(ui(), "find_pwd");
		// Asking for a page already in history moves it to the top instead of adding a copy. It
		// becomes the last child, one goBack reaches the find page, and after that nothing is
		// left.
		pages.changeUI(LoginView.class);
		assertTrue(showing(LoginView.class));
		ViewGroup middle = (ViewGroup) ui().getParent();
		assertTrue(middle.getChildAt(middle.getChildCount() - 1) == ui());
		assertTrue(pages.goBack());
		assertTrue(showing(FindPwdView.class));
		assertFalse(pages.goBack());
		// After clear, goBack still returns false instead of failing.
		pages.clear();
		assertFalse(pages.goBack());
	}
}
