/*
 * On metadata arrival, fills the owner's track fields from the item and the metadata. It then
 * replaces dialog 3 with dialog 2, loads and shows ads, and logs an analytics event tagged
 * MediaMetadata.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback {
    
    TrackInfoMetadataCallback (Audio193198 owner, AudioItem track_item) {
        this.item = track_item;
        this.owner = owner;
    }
    
    @Override
    public final void onMetadataLoaded (TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.setLayout();

        owner.trackTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so values from a previous
        // track are not shown with this one.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = ""; 
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
    
        owner.loadAd();

        owner.showingTrackInfo = true;

        owner.showAds();
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        
    }
    
    private final AudioItem item;
    private final Audio193198 owner;

}
