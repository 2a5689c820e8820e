package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track-info rules of Audio193340 alone, its own stream and file callbacks: a status page that is
 * not the status line is reported and not asked for again; a file's tags fill the dialog, a file
 * without readable tags is reported instead. (Audio193343's nested pieces are run by
 * NestedTrackInfoTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193340Test {
	@Test
	public void audio193340RemembersABadStatusPageAndReportsAFileWithoutTags() throws Exception {
		AudioHost host = new AudioHost();
		AtomicInteger asked = new AtomicInteger();
		HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		station.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		station.start();
		try {
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			Audio193340 screen = host.open(Audio193340.class);
			host.run();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			((PlaylistAdapter) list.getAdapter()).getItem(3).uri = "http://localhost:" + station.getAddress().getPort() + "/stream";

			Dialog dialog = trackInfo(host, screen, list, 3);
			assertEquals(screen.getString(R.string.error_information_is_unavailable), ShadowToast.getTextOfLatestToast());
			assertEquals("Live stream", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			done(screen, dialog);
			dialog = trackInfo(host, screen, list, 3);
			assertEquals("Live stream", text(dialog, R.id.title_text));
			assertEquals(1, asked.get());
			done(screen, dialog);

			tag(screen, "Audio193340/playlist_64/track1.wav");
			dialog = trackInfo(host, screen, list, 0);
			assertEquals("Sample artist", text(dialog, R.id.artist_text));
			done(screen, dialog);
			ShadowToast.reset();
			trackInfo(host, screen, list, 1);
			assertEquals(screen.getString(R.string.error_information_is_unavailable), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getDialogById(2));
			assertNull(shadowOf(screen).getDialogById(3));
		} finally {
			station.stop(0);
			host.close();
		}
	}

	/** Gives the asset an artist tag, as the retriever reads it. */
	private static void tag(AndromoActivity screen, String asset) throws Exception {
		AssetFileDescriptor afd = screen.getAssets().openFd(asset);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
		afd.close();
	}

	/** Long-presses the row and picks its track info entry, as the user does. */
	private static Dialog trackInfo(AudioHost host, AndromoActivity screen, RecyclerView list, int position)
			throws Exception {
		list.scrollToPosition(position);
		AudioHost.idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	/** Closes the info dialog; Robolectric prepares a managed dialog only when it creates one. */
	private static void done(AndromoActivity screen, Dialog dialog) {
		dialog.dismiss();
		screen.removeDialog(2);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
