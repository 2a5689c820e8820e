package com.solsarix.bible.luther;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme for the audio screens' controls.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour held by theme attribute attr, e.g. R.attr.colorPrimary; 0 when unset. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource id held by theme attribute attr, e.g. R.attr.toolbar_theme; 0 when unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** context with the theme themeResId on top. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, which tints the controls. */
	public static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallback when the theme has none. */
	public static int getSecondaryColor(Context themed, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
