package com.solsarix.bible.luther;

/** Ad unit ids. Every screen has one banner, the content banner. */
public final class AdUnits {
	public static final String CONTENT = "content";

	private AdUnits() {
	}
}
