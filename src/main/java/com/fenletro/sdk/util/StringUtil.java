/*
 * Treats null, whitespace only, or the exact text "null" as empty.
 */
package com.fenletro.sdk.util;

public class StringUtil {
	/**
	 * null, 空白或"null"时为true
	 */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.trim().length() == 0 || "null".equals(text);
	}
}
