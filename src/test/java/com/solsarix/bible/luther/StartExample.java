package com.solsarix.bible.luther;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (mvn -q test -Dtest=StartExample): Robolectric plays the phone.
 * Opens the launcher, prints what it lists, opens Html59572 from it, prints what that shows and
 * saves a screenshot to target/Html59572.png. The plain test run skips it (its name is no *Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	private static final String ASSETS = "file:///android_asset/";

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher \"" + launcher.getTitle() + "\" lists:");
		int position = -1;
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
			if (classes[i].endsWith(".Html59572")) {
				position = i;
			}
		}
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Html59572.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
		System.out.println("Opened \"" + screen.getTitle() + "\"; its WebView loads " + url);
		// Robolectric's WebView draws no HTML, so the page's text is printed here instead.
		InputStream in = screen.getAssets().open(url.substring(ASSETS.length()));
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		System.out.println(html.replaceAll("(?s)<head>.*</head>|<[^>]*>", "").replaceAll("\\s*\n\\s*", "\n").trim());
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/Html59572.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getPath());
	}
}
