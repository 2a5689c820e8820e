/*
 * Shows track info using only the item's title and description, with every other field blanked,
 * and logs the event under an error label.
 */
package com.solsarix.bible.luther;

		final class Audio193282$18 implements Runnable
		{
			Audio193282$18(Audio193282 owner, AudioItem item)
			{
				this.owner = owner;
				this.item = item;
			}

			final Audio193282 owner;
			final AudioItem item;

			@Override
			public final void run()
			{
				// Dismiss the waiting dialog
				owner.removeDialog(3);
				Audio193282.clearTrackInfo(owner);
				// The panel is refreshed twice: once on the cleared state and again after the
				// item's fields are filled in.
				Audio193282.refreshTrackInfoPanel(owner);
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				Audio193282.refreshTrackInfoPanel(owner);
				Audio193282.showTrackInfoLayout(owner);
				owner.showingTrackInfo = true;
				// Show the track info dialog
				owner.showDialog(2);
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
			}
		}
