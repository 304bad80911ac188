/*
 * Holds each value through a SoftReference in a Hashtable, so the collector may reclaim values,
 * while keys stay until they are read, replaced or removed.
 */
package com.torrobex.sdk.utility;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/** A cache whose values the garbage collector may clear; get then gives null. */
public class SoftReferenceHashTable<K, V> {
	private final Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

	public V get(K key) {
		SoftReference<V> ref = mTable.get(key);
		if (ref == null) {
			return null;
		}
		V value = ref.get();
		if (value == null) {
			mTable.remove(key);
		}
		return value;
	}

	public V put(K key, V value) {
		SoftReference<V> old = mTable.put(key, new SoftReference<V>(value));
		// Null here means either no earlier entry or one whose value the collector already
		// cleared.
		return old == null ? null : old.get();
	}

	public V remove(K key) {
		SoftReference<V> old = mTable.remove(key);
		return old == null ? null : old.get();
	}
}
