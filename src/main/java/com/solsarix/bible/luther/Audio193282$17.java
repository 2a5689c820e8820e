/*
 * Fills the owner's track info fields when metadata for one AudioItem arrives, then shows the info
 * panel and dialog and logs an analytics event.
 */
package com.solsarix.bible.luther;

		final class Audio193282$17 implements MetadataCallback
		{
			Audio193282$17(Audio193282 owner, AudioItem item)
			{
				this.owner = owner;
				this.item = item;
			}

			final Audio193282 owner;
			final AudioItem item;

			@Override
			public final void onMetadataLoaded(TrackMetadata metadata)
			{
				// Dismiss the waiting dialog
				owner.removeDialog(3);
				// Clearing first ensures that nothing from a previously shown track stays in the
				// fields.
				Audio193282.clearTrackInfo(owner);

				owner.trackInfoTitle = item.title;

				// Null metadata leaves artist, album and year as empty strings instead of nulls.
				// Title and description always come from the item.
				if (metadata != null)
				{
					owner.trackInfoArtist = metadata.artist;
					owner.trackInfoAlbum = metadata.album;
					owner.trackInfoYear = metadata.year;
				}
				else
				{
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}

				// This path never has a Shoutcast value, so the field is blanked.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				Audio193282.showTrackInfoLayout(owner);
				owner.showingTrackInfo = true;
				Audio193282.refreshTrackInfoPanel(owner);
				// Show the track info dialog
				owner.showDialog(2);

				Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
			}
		}
