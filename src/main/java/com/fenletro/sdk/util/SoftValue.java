/*
 * A soft reference that also carries its key. Once the value is collected, the reference goes to
 * the queue and the key tells which table entry to drop.
 */
package com.fenletro.sdk.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * 持有键的软引用, 值被回收后可凭键从表中移除
 */
public class SoftValue<K, V> extends SoftReference<V> {
	public K key;

	public SoftValue(K key, V value, ReferenceQueue<? super V> queue) {
		super(value, queue);
		this.key = key;
	}
}
