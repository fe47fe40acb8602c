/*
 * Signs and checks payment data with SHA1withRSA. Both directions flatten a TreeMap into its
 * values joined in key order, so signer and checker must build the same map. checkDecryptAndSign
 * first unwraps an AES key with RSA, then decrypts the JSON payload with it, takes out its sign
 * entry and checks the rest. Every failure along the way turns into false.
 */
package com.fenletro.sdk.util.payutil;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付数据的签名与验签
 */
public class EncryUtil {
	private static final String SIGN_ALGORITHM = "SHA1withRSA";

	/**
	 * 按key的顺序拼接map的值, 用私钥生成SHA1withRSA签名(Base64)
	 */
	public static String handleRSA(TreeMap<String, Object> map, String privateKey) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(RSA.getPrivateKey(privateKey));
			// Only the values are signed, not the keys, and in key order.
			signature.update(joinValues(map).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalArgumentException("sign failed", e);
		}
	}

	/**
	 * 用私钥解出AES key并解密数据, 再用公钥验证其中的sign; 解不开或验不了时为false
	 */
	public static boolean checkDecryptAndSign(String data, String encryptkey, String publicKey, String privateKey) {
		try {
			return verify(data, encryptkey, publicKey, privateKey);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean verify(String data, String encryptkey, String publicKey, String privateKey)
			throws Exception {
		// The RSA-decrypted encryptkey becomes the AES key for the payload, which must be a JSON
		// object; parsing into a TreeMap sorts its keys the same way the signer did.
		String aesKey = RSA.decrypt(encryptkey, privateKey);
		TreeMap<String, Object> map = JSON.parseObject(AES.decryptFromBase64(data, aesKey),
				new TypeReference<TreeMap<String, Object>>() {
				});
		// sign is removed before joining because the signature covers every field except itself; a
		// payload without sign is rejected.
		Object sign = map.remove("sign");
		if (sign == null) {
			return false;
		}
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initVerify(RSA.getPublicKey(publicKey));
		signature.update(joinValues(map).getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.decode(sign.toString(), Base64.DEFAULT));
	}

	/**
	 * Joins values in key order and skips nulls: {b=2, a=1, c=null} gives "12".
	 */
	private static String joinValues(TreeMap<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
