package com.fenletro.sdk.util;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({  "unchecked", "rawtypes" })
public class SoftMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private ReferenceQueue<V> queue = new ReferenceQueue<V>();

	private Map<K, SoftValue<K, V>> temp = new HashMap<K, SoftValue<K, V>>();

	@Override
	public V put(K key, V value) {

		SoftValue<K, V> sr = new SoftValue(key, value, queue);

		SoftValue<K, V> old = temp.put(key, sr);

		return old == null ? null : old.get();

	}

	@Override
	public V get(Object key) {

		clearSoftReference();

		SoftValue<K, V> sr = temp.get(key);

		return sr == null ? null : sr.get();

	}

	@Override
	public boolean containsKey(Object key) {

		clearSoftReference();

		return temp.containsKey(key);

	}

	@Override
	public V remove(Object key) {

		clearSoftReference();

		SoftValue<K, V> sr = temp.remove(key);

		return sr == null ? null : sr.get();

	}

	@Override
	public int size() {

		clearSoftReference();

		return temp.size();

	}

	@Override
	public void clear() {

		temp.clear();

	}

	private void clearSoftReference() {

		SoftValue<K, V> sv = (SoftValue<K, V>) queue.poll();

		while (sv != null) {
			temp.remove(sv.key);
			sv = (SoftValue<K, V>) queue.poll();
		}

	}

}
