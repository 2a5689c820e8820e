package com.solsarix.bible.luther;

		final class Audio193282$17 implements MetadataCallback
		{
			Audio193282$17(Audio193282 l$p, AudioItem l$a)
			{
				this.l$p = l$p;
				this.l$a = l$a;
			}

			final Audio193282 l$p;
			final AudioItem l$a;

			@Override
			public final void onMetadataLoaded(TrackMetadata metadata)
			{
				// Dismiss the waiting dialog
				l$p.removeDialog(3);
				Audio193282.clearTrackInfo(l$p);

				l$p.trackInfoTitle = l$a.title;

				// Without metadata, the fields are blanked so that values from an earlier track
				// are not shown.
				if (metadata != null)
				{
					l$p.trackInfoArtist = metadata.artist;
					l$p.trackInfoAlbum = metadata.album;
					l$p.trackInfoYear = metadata.year;
				}
				else
				{
					l$p.trackInfoArtist = "";
					l$p.trackInfoAlbum = "";
					l$p.trackInfoYear = "";
				}

				// The title and description always come from the item, and the Shoutcast field is
				// always blank on this path.
				l$p.trackInfoShoutcast = "";
				l$p.trackInfoDescription = l$a.description;

				Audio193282.showTrackInfoLayout(l$p);
				l$p.showingTrackInfo = true;
				Audio193282.refreshTrackInfoPanel(l$p);
				// Show the track info dialog
				l$p.showDialog(2);

				Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
			}
		}
