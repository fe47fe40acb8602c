/*
 * Reports whether the heap can still grow by at least 16 MB before reaching the VM's limit.
 */
package com.fenletro.sdk.util;

public class MemoryManager {
	// 可用内存不低于此值时视为充足
	private static final long PLENTY = 16 * 1024 * 1024;

	/**
	 * 可用内存是否充足
	 */
	public static boolean hasAcailMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Max heap minus the heap in use: with max 256 MB, total 64 MB and free 10 MB, 54 MB are
		// used and 202 MB remain, so the result is true.
		long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return available >= PLENTY;
	}
}
