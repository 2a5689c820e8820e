package com.solsarix.bible.luther;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The audio start of the README (mvn -q test -Dtest=AudioStartExample): Robolectric plays the
 * phone and AudioHost the net (localhost:8089). Opens Audio193309 from the launcher, prints its
 * tracks, plays the first one, prints what the controls show and saves a screenshot to
 * target/Audio193309.png. The plain test run skips it (its name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioStartExample {
	@Test
	public void start() throws Exception {
		AudioHost host = new AudioHost();
		try {
			Audio193309 screen = host.open(Audio193309.class);
			host.run();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			System.out.println("Opened \"" + screen.getTitle() + "\"; its tracks:");
			for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
				AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
				System.out.println("  " + item.title + " (" + item.uri + ")");
			}
			list.getLayoutManager().findViewByPosition(0).performClick();
			host.run();
			System.out.println("Playing \"" + text(screen, R.id.track_title) + "\", "
					+ text(screen, R.id.time_current) + " of " + text(screen, R.id.time_total));

			View decor = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/Audio193309.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getPath());
		} finally {
			host.close();
		}
	}

	private static String text(Audio193309 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
