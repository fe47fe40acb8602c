/*
 * Checks the SDK's start against the platform and a few shared utilities. The first two tests
 * start the example game. One sets registWay and openRealIdent on standIn, then checks that Global
 * picks up the answer and that the login page opens. The other stops the server before logging in
 * and expects the network-error toast. The rest are plain unit tests of MD5,
 * StringUtil.isNullOrEmpty and SoftMap.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.util.MD5;
import com.fenletro.sdk.util.SoftMap;
import com.fenletro.sdk.util.StringUtil;
import com.fenletro.sdk.view.LoginView;

import org.junit.Test;

public class StartAndSharedPiecesTest extends SdkTestBase {

	@Test
	public void theExampleGameStartsTheSdkAndReachesTheLoginPage() {
		// Set before startGame because register4Status.html reads both fields when it answers.
		standIn.registWay = 2;
		standIn.openRealIdent = 1;
		startGame();
		assertEquals("1001", standIn.lastRequest("register4Status.html").get("gameId"));
		assertOverTls("register4Status.html");
		// the answer is handled after the request arrives
		waitFor(() -> Global.realIdent);
		// The server sends "2" as a string, and the SDK keeps it as the int 2.
		assertEquals(2, Global.registWay);
		assertTrue(Global.realIdent);
		openLogin();
		assertTrue(MiddleManager.getInstance().getCurrentUI() instanceof LoginView);
		assertEquals("登录", ((Button) view(ui(), "login")).getText().toString());
	}

	@Test
	public void anUnreachablePlatformIsToldToThePlayer() {
		openLogin();
		// Stopped after init has succeeded, so only the login request fails.
		standIn.stop();
		type(ui(), "edit_user", "player1");
		type(ui(), "edit_pwd", "secret1");
		click(ui(), "login");
		waitForToast("网络异常,请检查您的网络连接是否打开");
		assertNull(game.loginInfo);
	}

	@Test
	public void md5IsLowercaseHexOfTheUtf8Bytes() {
		// Lowercase hex of 32 digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
		assertEquals("a8105204604a0b11e916f3879aae3b0b", MD5.md5("密码"));
	}

	@Test
	public void nullBlankAndTheWordNullAreEmpty() {
		assertTrue(StringUtil.isNullOrEmpty(null));
		assertTrue(StringUtil.isNullOrEmpty("  "));
		// The literal text "null" counts as empty, as do blank strings.
		assertTrue(StringUtil.isNullOrEmpty("null"));
		assertFalse(StringUtil.isNullOrEmpty("ch-1"));
	}

	@Test
	public void theSoftMapKeepsItsValuesWhileTheyAreReachable() {
		SoftMap<String, Object> map = new SoftMap<String, Object>();
		Object view = new Object();
		map.put("LoginView", view);
		assertTrue(map.containsKey("LoginView"));
		// get returns the same instance that put stored.
		assertTrue(map.get("LoginView") == view);
		assertFalse(map.containsKey("FindPwdView"));
	}

	@Test
	public void theSoftMapsRemoveAndClearDropWhatPutStored() {
		SoftMap<String, Object> map = new SoftMap<String, Object>();
		Object view = new Object();
		map.put("LoginView", view);
		map.put("FindPwdView", new Object());
		assertTrue(map.remove("LoginView") == view);
		assertFalse(map.containsKey("LoginView"));
		// A second remove of the same key gives null.
		assertNull(map.remove("LoginView"));
		map.clear();
		assertFalse(map.containsKey("FindPwdView"));
	}
}
