/*
 * Builds random strings from 62 letters and digits, drawing each character evenly with one shared
 * SecureRandom.
 */
package com.fenletro.sdk.util.payutil;

import java.security.SecureRandom;

public class RandomUtil {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * length个随机字符
	 */
	public static String getRandom(int length) {
		// A length of 0 gives an empty string, and a negative length throws
		// NegativeArraySizeException here.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
