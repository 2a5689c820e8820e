package com.solsarix.bible.luther;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two intents to the same component never merge.
 */
public final class RequestCodes {
	/** Starts from the clock, so a new process does not reuse the codes of intents still pending. */
	private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private RequestCodes() {
	}

	/** A code that this process has not handed out before. */
	public static int next() {
		return counter.incrementAndGet();
	}
}
