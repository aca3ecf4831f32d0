/*
 * Hands out ints from one process-wide counter. incrementAndGet keeps them distinct across
 * threads, starting at 1, until the counter wraps past Integer.MAX_VALUE.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one stays apart from the others
 * and keeps its own extras.
 */
public final class RequestCodes {
	private static final AtomicInteger lastId = new AtomicInteger();

	private RequestCodes() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
