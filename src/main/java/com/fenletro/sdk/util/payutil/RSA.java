/*
 * Encrypts with a public key and decrypts with a private key, using RSA with PKCS#1 padding; text
 * is UTF-8 and ciphertext is Base64. The two key parsers are package-visible for EncryUtil's
 * signing. PKCS#1 padding limits the plaintext to the key size minus 11 bytes, so 117 bytes with a
 * 1024-bit key.
 */
package com.fenletro.sdk.util.payutil;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding; 公钥为Base64的X.509, 私钥为Base64的PKCS#8
 */
public class RSA {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static String encrypt(String data, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
		// The output is one line of Base64; decrypt reads it back with DEFAULT.
		return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static String decrypt(String data, String privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
		// A wrong key or damaged data makes doFinal throw, and the exception passes straight to
		// the caller.
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	/**
	 * Both key strings are Base64 of the DER encoding, with no PEM header lines.
	 */
	static PublicKey getPublicKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	static PrivateKey getPrivateKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}
}
