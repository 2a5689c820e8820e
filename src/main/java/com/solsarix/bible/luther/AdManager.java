package com.solsarix.bible.luther;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad SDK is linked, so a banner
 * container stays empty and hidden.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
		loadBanner(activity, container, AdUnits.CONTENT);
	}

	public static void loadBanner(Activity activity, LinearLayout container, String adUnit) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
