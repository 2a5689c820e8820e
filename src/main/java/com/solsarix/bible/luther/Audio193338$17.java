/*
 * Fills the owner's info fields from loaded metadata, blanking artist, album and genre when the
 * metadata is null. It then marks track info as shown, replaces dialog 3 with dialog 2 and logs an
 * analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193338$17
	implements MetadataCallback
{
	final AudioItem item;
	final Audio193338 owner;
	
	@Override
	final public void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		Audio193338.access$4900(owner);
		owner.infoTitle = item.title;
		
		if(metadata != null)
		{
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoGenre = metadata.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		// The comment is always blank and the description always comes from the item, whatever the
		// metadata holds.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio193338.access$4700(owner);
		owner.trackInfoShown = true;
		Audio193338.access$5100(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	Audio193338$17(Audio193338 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
