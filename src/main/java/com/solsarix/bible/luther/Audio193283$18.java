/*
 * Shows track info with only the item's title and description, leaving the other fields empty, and
 * records the "Error (AssetFileDescriptor)" analytics event.
 */
package com.solsarix.bible.luther;

 final class Audio193283$18 implements Runnable
{
				final Audio193283 owner;
				final AudioItem item;

				Audio193283$18(Audio193283 owner, AudioItem item)
				{
					this.owner = owner;
					this.item = item;
				}
				
				@Override
				public final void run()
				{
					owner.removeDialog(3);
					Audio193283.resetTrackInfoFields(owner);
					Audio193283.showTrackInfoDialog(owner);
					owner.trackInfoTitle = item.title;
					owner.trackInfoArtist = ""; //$NON-NLS-1$
					owner.trackInfoAlbum = ""; //$NON-NLS-1$
					owner.trackInfoYear = ""; //$NON-NLS-1$
					owner.trackInfoShoutcast = ""; //$NON-NLS-1$
					owner.trackInfoDescription = item.description;
					// Every field is set before this call, so the views show this item's values.
					Audio193283.updateTrackInfoViews(owner);
					owner.showingTrackInfo = true;
					owner.showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
