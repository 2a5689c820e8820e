package com.solsarix.bible.luther;

		final class Audio193282$18 implements Runnable
		{
			Audio193282$18(Audio193282 l$p, AudioItem l$a)
			{
				this.l$p = l$p;
				this.l$a = l$a;
			}

			final Audio193282 l$p;
			final AudioItem l$a;

			@Override
			public final void run()
			{
				// Dismiss the waiting dialog
				l$p.removeDialog(3);
				Audio193282.clearTrackInfo(l$p);
				Audio193282.refreshTrackInfoPanel(l$p);
				l$p.trackInfoTitle = l$a.title;
				l$p.trackInfoArtist = "";
				l$p.trackInfoAlbum = "";
				l$p.trackInfoYear = "";
				l$p.trackInfoShoutcast = "";
				l$p.trackInfoDescription = l$a.description;
				Audio193282.refreshTrackInfoPanel(l$p);
				Audio193282.showTrackInfoLayout(l$p);
				l$p.showingTrackInfo = true;
				// Show the track info dialog
				l$p.showDialog(2);
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
			}
		}
