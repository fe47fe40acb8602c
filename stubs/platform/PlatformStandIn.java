/*
 * Stand-in for the game platform's servers (sign-in, accounts, messages, news, gifts and billing).
 * Those services are not rebuilt: this plain server keeps its state in memory and answers each path
 * that the SDK calls from the request and that state, in the JSON or page shape that the SDK parses.
 * It listens on 127.0.0.1 and is reached through Java's proxy setting (http.proxyHost/http.proxyPort),
 * so every host that the SDK names lands here and the request line carries the whole URL.
 * https goes through the same setting (https.proxyHost/https.proxyPort): a CONNECT tunnel leads to a TLS
 * side whose self-signed certificate names the platform's hosts, and this JVM is told to trust it.
 * Billing answers unpaid (payState 1, submitted) unless a test's own call marks an order paid.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves every platform path from one handler. handle merges the raw query and the form body into
 * one parameter map, adds path, method and scheme, flattens any notifyData JSON into it, and
 * records it for requests() and lastRequest(). It then lets answer() choose a reply by the last
 * path segment while holding the instance lock. A byte[] reply goes out as an apk or png, a String
 * as an HTML page, any other object as JSON, null as a 404, and a thrown exception as a 500.
 * Accounts, SMS codes, claimed gifts, paid orders and game keys are touched only under that lock.
 * A run must call keysFor for a game before that game's billing pages can read an order.
 */
public class PlatformStandIn {

	/** An account on the platform. */
	public static class User {
		public final String code;
		String passwordMd5;
		public String phone = "";
		public boolean realIdent;
		public String token;

		User(String code, String passwordMd5) {
			this.code = code;
			this.passwordMd5 = passwordMd5;
		}
	}

	// register4Status: 1 one-click registration, else typed; 1 = the real-name check is on
	public volatile int registWay = 1;
	public volatile int openRealIdent = 0;
	// version of the WeChat pay plugin that pluginVersions.html offers
	public volatile int pluginVersion = 1;
	// the file that the plugin's update address serves, as a run gives it
	public volatile byte[] pluginApk;

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;
	// the hosts that the SDK reaches over https, as its certificate names them
	private static final String[] TLS_HOSTS = { "android.sdk.game-vendor.example", "android.sdk.example", "sdk.vendor.example",
			"api.gamevendor.example", "android.sdk.gamesdk.example", "update.sdk.gamesdk.example", "android.sdk.vendor.example",
			"android.pay.vendor.example", "www.newsportal.example" };
	private static SSLContext tls;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> codesByPhone = new HashMap<>();
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> claimed = new HashSet<>();
	private final Set<String> paidOrders = new HashSet<>();
	private final Map<String, KeyPair> gameKeys = new HashMap<>();
	private final KeyPair platformKeys;
	private int autoAccounts;
	private int giftCodes;

	public static final int GIFT_COUNT = 45;
	private static final String[][] MESSAGES = { { "系统维护通知", "m1", "2026-12-01T10:00:00", "系统" },
			{ "新服开启", "m2", "2026-12-10T09:30:00", "活动" } };
	private static final String NEWS_ID = "n1";

	public PlatformStandIn() throws Exception {
		platformKeys = newKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		tlsServer.createContext("/", this::handle);
		tlsServer.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels);
	}

	/** A key and self-signed certificate for TLS_HOSTS, made once by the JDK's keytool; trusted by this JVM alone. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("stand-in", ".p12");
			store.delete();
			store.deleteOnExit();
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=stand-in",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in", "-keypass", "stand-in"));
			command.add("-ext");
			command.add("SAN=dns:" + String.join(",dns:", TLS_HOSTS));
			if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "stand-in".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "stand-in".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		}
		return tls;
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Each CONNECT host:443 that the proxy setting sends here is answered, then piped to the TLS side. */
	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> {
					try {
						InputStream in = client.getInputStream();
						// the CONNECT request's head ends with an empty line
						for (int last = 0; last != 0x0d0a0d0a;) {
							int c = in.read();
							if (c < 0) {
								throw new IOException("tunnel closed");
							}
							last = last << 8 | c;
						}
						client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						// The host named in the CONNECT line is never read: every tunnel leads to
						// this one TLS server, whatever host the SDK asked for.
						Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort());
						daemon(() -> pipe(client, tls));
						pipe(tls, client);
					} catch (IOException e) {
						close(client);
					}
				});
			} catch (IOException e) {
				// the stand-in stopped
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// either side went away
		}
		close(from);
		close(to);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Starts the stand-in and points Java's HTTP proxy setting at it. */
	public static PlatformStandIn startAsProxy() throws Exception {
		PlatformStandIn standIn = new PlatformStandIn();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(standIn.tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		return standIn;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- what a run may set or read ----

	public synchronized User addUser(String code, String plainPassword) {
		User user = new User(code, md5(plainPassword));
		users.put(code, user);
		return user;
	}

	public synchronized User user(String code) {
		return users.get(code);
	}

	/** The last code that was "sent" by SMS to this phone. */
	public synchronized String codeFor(String phone) {
		return codesByPhone.get(phone);
	}

	/** Every request so far: its path and its parameters. */
	public List<Map<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The last request to a path ending with the given text, or null. */
	public Map<String, String> lastRequest(String pathEnd) {
		List<Map<String, String>> all = requests();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).get("path").endsWith(pathEnd)) {
				return all.get(i);
			}
		}
		return null;
	}

	/** Marks a game's order as paid, as the billing side would once the money arrives. */
	public synchronized void markPaid(String gameOrderId) {
		paidOrders.add(gameOrderId);
	}

	/** The keys that the platform issues to a game: its own private key and the platform's public key. */
	public synchronized Map<String, String> keysFor(String gameId) throws Exception {
		KeyPair pair = gameKeys.get(gameId);
		if (pair == null) {
			pair = newKeyPair();
			gameKeys.put(gameId, pair);
		}
		Map<String, String> keys = new HashMap<>();
		keys.put("gamePrivateKey", b64(pair.getPrivate().getEncoded()));
		keys.put("lewanPublicKey", b64(platformKeys.getPublic().getEncoded()));
		keys.put("gamePublicKey", b64(pair.getPublic().getEncoded()));
		return keys;
	}

	// ---- dispatch ----

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		p.put("path", path);
		p.put("method", exchange.getRequestMethod());
		p.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
		if (p.containsKey("notifyData")) {
			try {
				p.putAll(toMap(new JSONObject(p.get("notifyData"))));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		requests.add(p);
		System.out.println("stand-in: " + exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange
				? "https://" + exchange.getRequestHeaders().getFirst("Host") : "") + exchange.getRequestURI());
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			Object answer;
			synchronized (this) {
				answer = answer(path, p);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
			} else if (answer instanceof String) {
				body = ((String) answer).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else if (answer != null) {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object answer(String path, Map<String, String> p) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		User user = users.get(p.get("code"));
		switch (name) {
		// ---- sign-in and registration ----
		case "register4Status.html":
			return ok().put("registWay", String.valueOf(registWay)).put("isOpenRealIdent", String.valueOf(openRealIdent));
		case "login.html":
			// The stored MD5 hex is compared with the password parameter as sent, so a client must
			// send the MD5 hex of the plain password. addUser hashes the plain text, but
			// register.html with a code stores the parameter unchanged.
			if (user == null || !user.passwordMd5.equals(p.get("password"))) {
				return fail("帐号或密码错误");
			}
			user.token = hex(16);
			return ok("登录成功").put("code", user.code).put("token", user.token).put("contact", user.phone)
					.put("isRealIdent", user.realIdent ? 1 : 0);
		case "register.html":
			if (p.containsKey("code")) {
				if (users.containsKey(p.get("code"))) {
					return fail("该帐号已被注册");
				}
				users.put(p.get("code"), new User(p.get("code"), p.get("password")));
				return ok("注册成功").put("code", p.get("code"));
			}
			// One-click accounts count up from lw100001. The six-digit password goes back in clear
			// and is stored as its MD5, so logging in needs md5 of it.
			String account = "lw" + (100000 + ++autoAccounts);
			String password = digits(6);
			users.put(account, new User(account, md5(password)));
			return ok("注册成功").put("code", account).put("password", password);
		case "verifyToken.html":
			return user != null && user.token != null && user.token.equals(p.get("verifyToken")) ? ok("验证通过")
					: fail("token无效");
		case "realIdent.html":
			if (user == null) {
				return fail("帐号不存在");
			}
			user.realIdent = true;
			return ok("实名认证成功");
		// ---- reports that a game makes ----
		case "inServer.html":
		case "inGame.html":
		case "logout.html":
		case "callback.html":
			return ok();
		// ---- passwords ----
		case "changePassword.html":
			if (user == null) {
				return fail("帐号不存在");
			}
			user.passwordMd5 = p.get("password");
			return ok("密码修改成功");
		case "changePassword_updPwd.html":
			if (user == null || !user.passwordMd5.equals(p.get("oldPw"))) {
				return fail("原密码错误");
			}
			user.passwordMd5 = p.get("password");
			return ok("密码修改成功");
		case "verifycodeByphone.html":
			return ownerOf(p.get("phoneNum")) == null ? fail("该手机号未绑定帐号") : sendCode(p.get("phoneNum"));
		case "resetPwd.html": {
			User owner = ownerOf(p.get("phoneNum"));
			if (owner == null || !checkCode(p.get("phoneNum"), p.get("verifyCode"))) {
				return fail("验证码错误");
			}
			owner.passwordMd5 = p.get("password");
			return ok("重置成功");
		}
		case "code_updPwd.html":
		case "code_updBind.html":
		case "getVerifyCode.html":
		case "continueBind.html":
			return sendCode(p.get("phoneNum"));
		case "verify_checkCode.html":
			return checkCode(p.get("phoneNum"), p.get("verifyCode")) ? ok() : fail("验证码错误");
		// ---- the bound phone ----
		case "verifyCode.html": {
			User owner = ownerOf(p.get("phoneNum"));
			if (owner == user && user != null) {
				return fail("您已绑定该手机号");
			}
			return owner != null ? ok("该手机号已绑定其他帐号") : sendCode(p.get("phoneNum"));
		}
		case "bind.html":
			if (user == null || !user.passwordMd5.equals(p.get("password"))) {
				return fail("密码错误");
			}
			if (!checkCode(p.get("phoneNum"), p.get("verifyCode"))) {
				return fail("验证码错误");
			}
			bindPhone(user, p.get("phoneNum"));
			return ok("绑定成功");
		case "isBindPhone.html":
			return user == null ? fail("帐号不存在") : ok().put("phoneNum", user.phone);
		case "unBindPhone.html":
			if (user == null || user.phone.isEmpty() || !user.phone.equals(p.get("phoneNum"))) {
				return fail("未绑定该手机号");
			}
			user.phone = "";
			return ok("解绑成功");
		case "upd_bindPhone.html":
		case "continueUPD_bind.html":
			if (user == null || !user.phone.equals(p.get("oldPhoneNum")) || !matches(p.get("oldPhoneNum"), p.get("verifyCode"))) {
				return fail("验证码错误");
			}
			User owner = ownerOf(p.get("newPhoneNum"));
			if (name.startsWith("upd") && owner != null && owner != user) {
				return ok("新手机号已绑定其他帐号");
			}
			codesByPhone.remove(p.get("oldPhoneNum"));
			bindPhone(user, p.get("newPhoneNum"));
			return ok("");
		// ---- messages and news ----
		case "getMsgNum.html":
			return ok().put("num", MESSAGES.length);
		case "getMsgList.html": {
			JSONArray list = new JSONArray();
			for (String[] m : MESSAGES) {
				list.put(new JSONArray(m));
			}
			return ok().put("msgList", list);
		}
		case "getMsgDetail.html":
			for (String[] m : MESSAGES) {
				if (m[1].equals(p.get("id"))) {
					return page(m[0], "<p>" + m[0] + "</p>");
				}
			}
			return null;
		case "newsForSdk.html":
			return ok().put("data", new JSONArray().put(new JSONObject().put("id", NEWS_ID).put("title", "版本更新公告")));
		case "newsForSdkPage.html":
		case "messageForSdkPage.html":
			return page("新闻", "<p>版本更新公告</p>");
		// ---- gifts ----
		case "getGiftList.html": {
			int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
			int index = Integer.parseInt(p.getOrDefault("pageIndex", "1"));
			JSONArray list = new JSONArray();
			// Example: pageSize 20, pageIndex 3 runs i from 41 to min(60, 45) = 45, five gifts. A
			// page past the end gives an empty list.
			for (int i = (index - 1) * size + 1; i <= Math.min(index * size, GIFT_COUNT); i++) {
				list.put(new JSONArray().put("礼包" + i).put(String.valueOf(i)).put("2026-12-01").put("/images/gift/" + i + ".png"));
			}
			return ok().put("giftList", list);
		}
		case "getGiftDetail.html":
			if (!isGift(p.get("id"))) {
				return fail("礼包不存在");
			}
			return ok().put("giftTypeList", new JSONArray().put(new JSONObject().put("id", p.get("id") + "01").put("name", "新手礼包"))
					.put(new JSONObject().put("id", p.get("id") + "02").put("name", "VIP礼包")));
		case "getNewServers.html":
		case "getServers.html":
			if (!isGift(p.get("id"))) {
				return fail("没有对应的礼包");
			}
			// a null row stands for "all servers"
			return ok().put("gameServers", new JSONArray().put(JSONObject.NULL).put(new JSONObject().put("id", "1").put("name", "一区"))
					.put(new JSONObject().put("id", "2").put("name", "二区")));
		case "doGetGift.html": {
			if (user == null || !isGift(p.get("id"))) {
				return fail("领取失败");
			}
			// Claims are keyed by account, gift type and server, so the same type on another
			// server can still be claimed.
			String key = user.code + "/" + p.get("typeId") + "/" + p.get("serverId");
			if (!claimed.add(key)) {
				return fail("您已领取过该礼包");
			}
			return ok("领取成功,礼包码:" + "GIFT" + (1000 + ++giftCodes));
		}
		// ---- billing ----
		case "channelPay_tx":
		case "txPay_weixin":
			return payPage(name, p);
		case "pluginVersions.html":
			return new JSONObject().put("version", pluginVersion).put("msg", "微信支付插件有新版本")
					.put("url", "https://update.sdk.gamesdk.example/plugin/WxPay.apk");
		case "WxPay.apk":
			return pluginApk;
		default:
			if (path.startsWith("/images/")) {
				return png();
			}
			return null;
		}
	}

	// ---- accounts and codes ----

	private User ownerOf(String phone) {
		for (User u : users.values()) {
			if (!u.phone.isEmpty() && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private void bindPhone(User user, String phone) {
		User owner = ownerOf(phone);
		if (owner != null) {
			owner.phone = "";
		}
		user.phone = phone;
	}

	private JSONObject sendCode(String phone) throws Exception {
		if (phone == null || phone.isEmpty()) {
			return fail("手机号不能为空");
		}
		codesByPhone.put(phone, digits(6));
		return ok("");
	}

	private boolean matches(String phone, String code) {
		return code != null && code.equals(codesByPhone.get(phone));
	}

	// a code is good once
	private boolean checkCode(String phone, String code) {
		// A matching code is removed, so a second use fails. matches() alone leaves it; the
		// phone-change branch removes the old phone's code only once it binds the new phone.
		return matches(phone, code) && codesByPhone.remove(phone) != null;
	}

	private static boolean isGift(String id) {
		try {
			int n = Integer.parseInt(id);
			return n >= 1 && n <= GIFT_COUNT;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---- billing: the order is AES-encrypted, its key under the platform's public key, signed by the game ----

	private String payPage(String name, Map<String, String> p) throws Exception {
		KeyPair game = gameKeys.get(p.get("gameId"));
		TreeMap<String, String> order = null;
		if (game != null) {
			String aesKey = new String(rsa(Cipher.DECRYPT_MODE, platformKeys.getPrivate(), unb64(p.get("encryptkey"))), StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, aesKey, unb64(p.get("data"))), StandardCharsets.UTF_8));
			order = new TreeMap<>(toMap(json));
			String sign = order.remove("sign");
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(game.getPublic());
			// The signed text is the remaining values joined with no separator, in key order
			// because the map is a TreeMap. sign is removed first so it is not part of that text.
			verifier.update(String.join("", order.values()).getBytes(StandardCharsets.UTF_8));
			if (sign == null || !verifier.verify(unb64(sign))) {
				order = null;
			}
		}
		if (name.equals("txPay_weixin")) {
			String param = order == null ? "false:订单校验失败"
					: new JSONArray().put(new JSONObject().put("orderId", order.get("gameOrderId")).put("money", order.get("gamePayMoney"))).toString();
			return page("微信支付", "<script>jsObj.wxPayLoading();jsObj.gotoWxPay('" + param.replace("'", "\\'") + "');</script>");
		}
		TreeMap<String, String> result = new TreeMap<>();
		if (order == null) {
			result.put("payState", "3");
			result.put("errorCode", "1001");
			result.put("errorMsg", "订单校验失败");
		} else {
			result.put("gameOrderId", order.get("gameOrderId"));
			result.put("gamePayMoney", order.get("gamePayMoney"));
			// payState is 2 only after markPaid for this gameOrderId, else 1. Decryption or
			// signature failure gives payState 3 with errorCode 1001 instead.
			result.put("payState", paidOrders.contains(order.get("gameOrderId")) ? "2" : "1");
		}
		if (game == null) {
			return page("支付", "<p>未知的游戏</p>");
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(platformKeys.getPrivate());
		signer.update(String.join("", result.values()).getBytes(StandardCharsets.UTF_8));
		result.put("sign", b64(signer.sign()));
		String aesKey = hex(8);
		String data = b64(aes(Cipher.ENCRYPT_MODE, aesKey, new JSONObject(result).toString().getBytes(StandardCharsets.UTF_8)));
		String key = b64(rsa(Cipher.ENCRYPT_MODE, game.getPublic(), aesKey.getBytes(StandardCharsets.UTF_8)));
		return page("支付", "<a href=\"javascript:jsObj.cheakWXPayPlugin()\">微信支付</a>"
				+ "<button onclick=\"jsObj.HtmlcallJava('" + data + "','" + key + "')\">提交订单</button>");
	}

	private static byte[] aes(int mode, String key, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(input);
	}

	private static byte[] rsa(int mode, java.security.Key key, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(input);
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	// ---- small helpers ----

	private static JSONObject ok() throws Exception {
		return ok("");
	}

	private static JSONObject ok(String msg) throws Exception {
		return new JSONObject().put("success", true).put("msg", msg);
	}

	private static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("success", false).put("msg", msg);
	}

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static Map<String, String> toMap(JSONObject json) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, String.valueOf(json.get(key)));
		}
		return map;
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private byte[] png() throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, 0xF58A1F);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] unb64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
