/*
 * Fills in the owner's track info once a track's metadata has loaded, then opens dialog 2 and
 * records an analytics event. Dialog 3 is removed first, and the fields are reset before they are
 * refilled from the item and the metadata. The views are refreshed only after every field is set.
 */
package com.solsarix.bible.luther;

final class Audio193283$17 implements MetadataCallback
{
					final Audio193283 owner;
					final AudioItem item;

					Audio193283$17(Audio193283 owner, AudioItem item)
					{
						this.owner = owner;
						this.item = item;
					}

					/**
					 * This method is called when the TrackMetadata is loaded.
					 *
					 * @param metadata
					 *            the TrackMetadata for the current Track
					 */
					@Override
					public final void onMetadataLoaded(TrackMetadata metadata)
					{
						owner.removeDialog(3);

						Audio193283.resetTrackInfoFields(owner);
						owner.trackInfoTitle = item.title;
						// When the metadata is null, the dialog still opens, showing the item's
						// title and description, and artist, album and year are set to empty
						// strings.
						if (metadata != null)
						{
							owner.trackInfoArtist = metadata.artist;
							owner.trackInfoAlbum = metadata.album;
							owner.trackInfoYear = metadata.year;
						}
						else
						{
							owner.trackInfoArtist = ""; //$NON-NLS-1$
							owner.trackInfoAlbum = ""; //$NON-NLS-1$
							owner.trackInfoYear = ""; //$NON-NLS-1$
						}
						owner.trackInfoShoutcast = ""; //$NON-NLS-1$
						owner.trackInfoDescription = item.description;
						Audio193283.updateTrackInfoViews(owner);
						owner.showingTrackInfo = true;
						Audio193283.showTrackInfoDialog(owner);
						owner.showDialog(2);
						Analytics.trackEvent("Audio", "Show Track Info", //$NON-NLS-1$ //$NON-NLS-2$
								"MediaMetadata"); //$NON-NLS-1$
					}

}
