/*
 * When metadata for an AudioItem arrives, removes dialog 3, fills the owner's track fields and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the metadata, or become empty strings when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.solsarix.bible.luther;

@SuppressWarnings("deprecation")
final class Audio193285$17 implements MetadataCallback {
    
	final Audio193285 owner;
    final AudioItem item;
	Audio193285$17(final Audio193285 owner, final AudioItem item) {
		this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio193285.access$4900(owner);
		
		owner.trackTitle = item.title;
		if (trackMetadata != null) {
			owner.trackArtist = trackMetadata.artist;
			owner.trackAlbum = trackMetadata.album;
			owner.trackYear = trackMetadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audio193285.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio193285.access$5100(owner);
		    			
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
