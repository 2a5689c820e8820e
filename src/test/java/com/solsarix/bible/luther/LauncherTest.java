/*
 * Builds the launcher activity and checks that the list inside its content view has one row for
 * each entry in the activity_000_classes array.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void listsTheScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is taken as the first child of the content frame, so it must stay the root of
		// the launcher's layout for this lookup to work.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getCount());
		for (int i = 0; i < classes.length; i++) {
			// A screen missing from the manifest would be listed under its class name.
			assertNotEquals(classes[i], list.getItemAtPosition(i));
		}
	}
}
