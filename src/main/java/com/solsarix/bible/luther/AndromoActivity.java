package com.solsarix.bible.luther;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it sets the screen's layout and title, and holds the hooks that the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Stand-in for the ad service's gate, which is not rebuilt here: it decides whether a screen
	 * may show its ads. Every screen asks for the gate "none", that is no gate, so the answer is
	 * always yes.
	 */
	public static class AdGate {
		public boolean isEnabled(Activity activity, String gate) {
			return true;
		}
	}

	/** The class names of the app's screens (R.array.activity_000_classes). */
	public abstract String[] getActivityClasses();

	/** The screen's kind, such as "Audio" or "HTML Archive"; also the analytics category. */
	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean shouldShowAds();

	/** Sets the screen's content view; onCreate calls it. */
	protected abstract void setContentLayout();

	public void loadAds() {
	}

	/** A colour of -1 keeps the theme's colour. */
	protected void applyColors(int controlsBackgroundColor, int tintColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	protected void setActivityTitle(int titleRes) {
		setTitle(titleRes);
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
