/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The key string's UTF-8
 * bytes are the raw key, and the ciphertext travels as Base64. Any failure, such as a key of the
 * wrong length or a wrong key on decrypt, comes out as IllegalArgumentException with the cause
 * attached.
 */
package com.fenletro.sdk.util.payutil;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding, 16位字符的key, 密文为Base64
 */
public class AES {

	public static String encryptToBase64(String data, String key) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the Base64 on one line; decrypt reads it with DEFAULT, which also
			// accepts line breaks.
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalArgumentException("AES encrypt failed", e);
		}
	}

	public static String decryptFromBase64(String data, String key) {
		try {
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("AES decrypt failed", e);
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES takes 16, 24 or 32 key bytes, so a 16-character ASCII key gives AES-128, and other
		// lengths make init throw.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
