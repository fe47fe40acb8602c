/*
 * One shared key-value map for the process. put and get lock the instance, so calls from different
 * threads do not interleave. A repeated key replaces the old value, and an unknown key gives null.
 */
package com.fenletro.sdk.service;

import java.util.HashMap;

/**
 * 在sdk各页面之间传递数据, 进程内唯一
 */
public class Session {
	private static final Session session = new Session();
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	private Session() {
	}

	public static Session getSession() {
		return session;
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	public synchronized Object get(String key) {
		return values.get(key);
	}
}
