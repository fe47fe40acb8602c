/*
 * Runs payment end to end. A logged-in player pays, and LewanPayActivity opens a WebView on the
 * pay page. The test then acts as that page: it fetches the page and calls the SDK's JS interface
 * with what it finds there. Results come back as a JSON map encrypted with an AES key, and that
 * key is itself RSA-encrypted for the game. The SDK checks the map's sign and reports submitted,
 * paid, failed or cancelled to the game through payResult.
 */
package com.fenletro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenletro.sdk.activity.LewanPayActivity;
import com.fenletro.sdk.util.payutil.AES;
import com.fenletro.sdk.util.payutil.EncryUtil;
import com.fenletro.sdk.util.payutil.RSA;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTest extends SdkTestBase {
	/**
	 * The key set standIn issued for app 1001, which is the app_id the game receives on login.
	 */
	private Map<String, String> keys;
	private LewanPayActivity pay;
	private WebView web;

	/** A logged-in player pays for an order and the pay page opens. */
	private void openPay(String orderId) throws Exception {
		standIn.addUser("player1", "secret1");
		logIn("player1", "secret1");
		keys = standIn.keysFor("1001");
		// The game's private key and the platform's public key go in, and the amount is a decimal
		// string.
		game.pay(keys.get("gamePrivateKey"), keys.get("lewanPublicKey"), orderId, "6.00");
		pay = follow(game, LewanPayActivity.class);
		web = (WebView) shadowOf(pay).getContentView();
	}

	/** Plays the browser: loads the page that the WebView was told to open, through the proxy. */
	private String page() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page calls the SDK's JS interface, on a thread of the WebView's and not the main one. */
	private void js(String method, String... args) throws Exception {
		Object jsObj = shadowOf(web).getJavascriptInterface("jsObj");
		Throwable[] failed = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				for (Method m : jsObj.getClass().getMethods()) {
					if (m.getName().equals(method)) {
						m.setAccessible(true);
						// Calls every public method with that name, overloads included; if none
						// matches, nothing happens and the step passes silently.
						m.invoke(jsObj, (Object[]) args);
					}
				}
			} catch (Throwable e) {
				// Method.invoke wraps whatever the method throws in an InvocationTargetException,
				// which is kept and rethrown on the test thread after join.
				failed[0] = e;
			}
		});
		bridge.start();
		bridge.join();
		if (failed[0] != null) {
			throw new AssertionError(failed[0]);
		}
		// Lets any main-thread work the interface caused run before the next check.
		idle();
	}

	private void submitTheResultOfThePage() throws Exception {
		// Takes both quoted arguments from the first HtmlcallJava call in the page; for example,
		// ('a','b') gives a and b.
		Matcher m = Pattern.compile("HtmlcallJava\\('([^']*)','([^']*)'\\)").matcher(page());
		assertTrue(m.find());
		js("HtmlcallJava", m.group(1), m.group(2));
	}

	private static KeyPair anotherKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit pair unrelated to the keys standIn issued.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** The page hands on this result, encrypted for the given game key; the SDK refuses it and the game is told. */
	private void assertRefused(TreeMap<String, Object> result, String gamePublicKey) throws Exception {
		game.payResult = null;
		// Sixteen ASCII characters make a 128-bit AES key. The JSON is encrypted with it, and the
		// key itself with the given RSA public key.
		String aesKey = "0123456789abcdef";
		js("HtmlcallJava", AES.encryptToBase64(com.alibaba.fastjson.JSON.toJSONString(result), aesKey),
				RSA.encrypt(aesKey, gamePublicKey));
		assertEquals("提示|sign is not pass", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.payResult.startsWith("failed"));
	}

	@Test
	public void anUnpaidOrderIsSubmittedAndAPaidOneSucceeds() throws Exception {
		openPay("order-1");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://android.pay.vendor.example/pay/channelPay_tx?"));
		submitTheResultOfThePage();
		assertOverTls("channelPay_tx");
		press(DialogInterface.BUTTON_POSITIVE);
		// payResult is the failure message, so a wrong prefix shows the actual result.
		assertTrue(game.payResult, game.payResult.startsWith("submitted") && game.payResult.contains("order-1"));
		assertTrue(pay.isFinishing());

		// Paying the same order again after it is marked paid reports paid instead of submitted.
		standIn.markPaid("order-1");
		game.pay(keys.get("gamePrivateKey"), keys.get("lewanPublicKey"), "order-1", "6.00");
		pay = follow(game, LewanPayActivity.class);
		web = (WebView) shadowOf(pay).getContentView();
		submitTheResultOfThePage();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.payResult, game.payResult.startsWith("paid"));
	}

	@Test
	public void aResultSignedWithAnotherKeyIsRefused() throws Exception {
		openPay("order-2");
		TreeMap<String, Object> result = new TreeMap<String, Object>();
		result.put("gameOrderId", "order-2");
		result.put("payState", "2");
		// The sign is computed before it is put into the map, so it covers only gameOrderId and
		// payState. It is made with a private key that standIn never issued.
		result.put("sign", EncryUtil.handleRSA(result, Base64.getEncoder().encodeToString(anotherKeyPair().getPrivate().getEncoded())));
		assertRefused(result, keys.get("gamePublicKey"));
	}

	@Test
	public void aPaidResultWithAMalformedSignOrForAnotherGameIsRefused() throws Exception {
		openPay("order-5");
		TreeMap<String, Object> result = new TreeMap<String, Object>();
		result.put("gameOrderId", "order-5");
		result.put("payState", "2");
		result.put("sign", "%%not-base64%%");
		assertRefused(result, keys.get("gamePublicKey"));
		// The same map again, now encrypted for an unrelated public key, is refused too.
		assertRefused(result, Base64.getEncoder().encodeToString(anotherKeyPair().getPublic().getEncoded()));
	}

	@Test
	public void backAsksBeforeCancellingAndTheMenuPaysAgain() throws Exception {
		openPay("order-3");
		String payUrl = shadowOf(web).getLastLoadedUrl();
		web.loadUrl("about:blank");
		// Menu item 0 reloads the original pay URL after the page has been left.
		shadowOf(pay).clickMenuItem(0);
		assertEquals(payUrl, shadowOf(web).getLastLoadedUrl());
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("|确定要退出充值吗？", alertText());
		// Negative keeps paying and sets no result; positive on the next back cancels.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, game.payResult);
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("cancelled", game.payResult);
	}

	@Test
	public void weChatPayAsksForWhatIsMissingThenPaysThroughThePlugin() throws Exception {
		openPay("order-4");
		js("cheakWXPayPlugin");
		// Each check reports the first thing missing: the client app first, then the plug-in.
		assertEquals("提示|请安装微信客户端", alertText());
		install("com.tencent.mm", null);
		js("cheakWXPayPlugin");
		assertEquals("|安装微信支付服务插件", alertText());
		install("com.CalteVik.pay", new File("target/wxpay-plugin.apk").getAbsolutePath());
		// an update that is not the installed plugin's own is not installed, and the payment goes on
		standIn.pluginVersion = 5;
		standIn.pluginApk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		js("cheakWXPayPlugin");
		waitFor(() -> "版本更新|微信支付插件有新版本".equals(alertText()));
		assertOverTls("pluginVersions.html");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("/pay/txPay_weixin?"));
		assertOverTls("WxPay.apk");
		// No installer activity starts for the mismatched update, yet the page moves on to
		// txPay_weixin.
		assertNull(shadowOf(pay).getNextStartedActivity());

		web.loadUrl("about:blank");
		standIn.pluginVersion = 1;
		js("cheakWXPayPlugin");
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("/pay/txPay_weixin?"));
		// With the plug-in current, no update dialog shows and the page goes straight on.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// An argument starting with false reports that the pre-order failed.
		js("gotoWxPay", "false:订单校验失败");
		assertEquals("|获取预订单失败请重新支付", alertText());
		Matcher m = Pattern.compile("gotoWxPay\\('([^']*)'\\)").matcher(page());
		assertTrue(m.find());
		js("gotoWxPay", m.group(1));
		waitFor(() -> "提示|支付失败".equals(alertText()));
		press(DialogInterface.BUTTON_POSITIVE);
		// A failed payment ends as cancelled for the game.
		assertEquals("cancelled", game.payResult);
	}
}
