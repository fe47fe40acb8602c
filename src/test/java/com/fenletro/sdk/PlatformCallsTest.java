/*
 * Tests the SDK's calls to the platform against PlatformStandIn. It covers login-token checks
 * through LwService, the game reports (inServer, inGame, callback, logout) and the channel they
 * carry, and the phone-binding calls and other calls of HttpManagerImpl. It also covers the error
 * path of a call that has no address. One IHttpListener serves every call: it keeps the last
 * Response in response and appends each onProgress flag to progress. answer() clears response,
 * runs the call, polls until the listener fires and parses the body as JSON. Reports have no
 * listener, so reported() polls the server's request log instead.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.httpImpl.HttpManagerImpl;
import com.fenletro.sdk.service.LwService;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformCallsTest extends SdkTestBase {
	/**
	 * Written by the listener whenever the SDK answers; answer() sets it back to null before each
	 * call.
	 */
	private Response response;
	/**
	 * Every onProgress flag in order; one call without an address must add exactly true, then
	 * false.
	 */
	private final List<Boolean> progress = new ArrayList<Boolean>();
	private final IHttpListener listener = new IHttpListener() {
		@Override
		public void onResult(int action, Response r) {
			response = r;
		}

		@Override
		public void onProgress(boolean isInProgress) {
			progress.add(isInProgress);
		}
	};

	/**
	 * Only for calls whose answer has a JSON body; the error case in the last test reads response
	 * directly instead.
	 */
	private JSONObject answer(Runnable call) throws Exception {
		// Without this reset, waitFor would return at once on the previous call's answer.
		response = null;
		call.run();
		waitFor(() -> response != null);
		return new JSONObject(response.body);
	}

	/**
	 * Returns the parameters of the latest logged request whose path ends with path. If an earlier
	 * request to that path is already logged, it returns at once with that one.
	 */
	private Map<String, String> reported(String path) {
		waitFor(() -> standIn.lastRequest(path) != null);
		return standIn.lastRequest(path);
	}

	/**
	 * A fresh map per call, since a test adds role keys to the one it gets.
	 */
	private static HashMap<String, Object> server(String serverId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("serverId", serverId);
		params.put("code", "player1");
		params.put("app_id", "1001");
		return params;
	}

	@Test
	public void theLoginTokenIsValidAndAMadeUpOneIsNot() throws Exception {
		// addUser stores the md5 of the password, which login.html compares with what the SDK
		// sends.
		standIn.addUser("player1", "secret1");
		logIn("player1", "secret1");
		assertTrue(answer(() -> LwService.getInstance().goLoginVerify(game.loginInfo, listener)).getBoolean("success"));
		// The copy differs from the real login info only in token, so the false answer is down to
		// the token alone.
		HashMap<String, Object> madeUp = new HashMap<String, Object>(game.loginInfo);
		madeUp.put("token", "made-up");
		assertFalse(answer(() -> LwService.getInstance().goLoginVerify(madeUp, listener)).getBoolean("success"));
	}

	@Test
	public void reportsReachThePlatformOnTheGamesChannel() {
		// The channel is given to the game as an intent extra; every report below must carry it as
		// channel.
		startGame("app_channel_id", "ch-77");
		LwService.getInstance().goInServer(server("s1"));
		Map<String, String> inServer = reported("inServer.html");
		assertEquals("ch-77", inServer.get("channel"));
		assertEquals("s1", inServer.get("serverId"));
		assertEquals("player1", inServer.get("code"));
		LwService.getInstance().goInGame(server("s2"));
		assertEquals("s2", reported("inGame.html").get("serverId"));
		HashMap<String, Object> role = server("s2");
		role.put("roleName", "勇者");
		role.put("level", "12");
		role.put("createtime", "2026-12-01");
		LwService.getInstance().userRoleInfo(role);
		Map<String, String> callback = reported("callback.html");
		assertEquals("勇者", callback.get("roleName"));
		assertEquals("12", callback.get("level"));
		// No other logout request arrives between the two reads, so both find the same one.
		LwService.getInstance().goLogout(server("s3"));
		assertEquals("s3", reported("logout.html").get("serverId"));
		assertEquals("ch-77", reported("logout.html").get("channel"));
	}

	@Test
	public void withoutAnAppChannelIdTheSdksChannelIsUsed() {
		standIn.addUser("player1", "secret1");
		logIn("player1", "secret1");
		// With no app_channel_id extra the reports carry the SDK's own channel, "1".
		assertEquals("1", reported("login.html").get("channel"));
		LwService.getInstance().goInServer(server("s1"));
		assertEquals("1", reported("inServer.html").get("channel"));
		// An empty extra must act like a missing one and keep channel "1".
		startGame("app_channel_id", "");
		LwService.getInstance().goInServer(server("s2"));
		// An inServer.html request for s1 is already logged, so reported() would return it at
		// once; this waits until the s2 request is the latest.
		waitFor(() -> "s2".equals(reported("inServer.html").get("serverId")));
		assertEquals("1", reported("inServer.html").get("channel"));
	}

	@Test
	public void aPhoneIsBoundReadBackAndUnbound() throws Exception {
		standIn.addUser("player1", "secret1");
		// The game is started without logging in; the calls below name the account code
		// themselves.
		startGame();
		HttpManagerImpl http = (HttpManagerImpl) HttpManagerImpl.getInstance();
		assertTrue(answer(() -> http.doGetVerify(13, "player1", "1001", "13900139000", listener)).getBoolean("success"));
		// The wrong code fails and, since checkCode removes a code only on a match, the code sent
		// by the previous call stays valid for the next attempt. The same password succeeds there,
		// so this refusal comes from the code.
		assertFalse(answer(() -> http.doBandSubmit(14, "player1", "1001", "secret1", "wrong", "13900139000", listener)).getBoolean("success"));
		// The server keeps the code it "sent", so the test reads it back instead of an SMS.
		String code = standIn.codeFor("13900139000");
		assertTrue(answer(() -> http.doBandSubmit(14, "player1", "1001", "secret1", code, "13900139000", listener)).getBoolean("success"));
		assertOverTls("bind.html");
		assertEquals("13900139000", answer(() -> http.isBandPhone(15, "player1", listener)).getString("phoneNum"));
		assertTrue(answer(() -> http.unbind(16, "player1", "13900139000", listener)).getBoolean("success"));
		// After unbinding, isBindPhone.html returns the account's phone, which is reset to "".
		assertEquals("", answer(() -> http.isBandPhone(15, "player1", listener)).getString("phoneNum"));
	}

	@Test
	public void eachOtherCallReachesItsPathAndAnswers() throws Exception {
		standIn.addUser("player1", "secret1");
		startGame();
		HttpManagerImpl http = (HttpManagerImpl) HttpManagerImpl.getInstance();
		// With GIFT_COUNT 45, page 1 of size 20 holds gifts 1 to 20.
		assertEquals(20, answer(() -> http.getGiftList(20, "1001", listener)).getJSONArray("giftList").length());
		assertEquals(2, answer(() -> http.getGiftDetail(21, 3, listener)).getJSONArray("giftTypeList").length());
		// Three rows: a null row for all servers plus two named servers.
		assertEquals(3, answer(() -> http.getServers(22, 3, 301, listener)).getJSONArray("gameServers").length());
		// The message holds the new gift code; repeating the same claim would be refused because
		// claimed keys are account/type/server.
		assertTrue(answer(() -> http.doGetGift(23, 3, 301, 1, "player1", listener)).getString("msg").contains(":GIFT"));
		assertEquals(2, answer(() -> http.getMsgNum(17, "player1", listener)).getInt("num"));
		assertEquals(2, answer(() -> http.getMsgList(18, "player1", listener)).getJSONArray("msgList").length());
		assertTrue(answer(() -> http.doContinueBind(19, "player1", "1001", "13900139000", listener)).getBoolean("success"));
		assertTrue(answer(() -> http.doChange(3, "player1", "md5-of-new", listener)).getBoolean("success"));
		// changePassword.html stores the password exactly as sent, so it must arrive unchanged.
		assertEquals("md5-of-new", standIn.lastRequest("changePassword.html").get("password"));
		assertOverTls("changePassword.html");
	}

	@Test
	public void aCallWithoutAnAddressHandsItsListenerTheError() {
		// No reset of response is needed: JUnit makes a new test instance for each test, so it
		// starts as null.
		startGame();
		((HttpManagerImpl) HttpManagerImpl.getInstance()).doPayGameInfo(4, "1001", listener);
		// Read without waiting, so the listener must already have been called when doPayGameInfo
		// returns.
		assertTrue(response.error != null);
		assertNull(response.body);
		assertEquals("[true, false]", progress.toString());
	}
}
