package com.solsarix.bible.luther;

/**
 * Stand-in for the ad service's unit ids, which is not rebuilt here. Every screen has one banner,
 * the content banner.
 */
public final class AdUnits {
	public static final String CONTENT = "content";

	private AdUnits() {
	}
}
