/*
 * Error path for showing track info. Like the metadata callback, it replaces dialog 3 with dialog
 * 2. It takes only the title and description from the item, blanks the other track fields, and
 * tags the analytics event as an error.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable (Audio193198 owner, AudioItem track_item) {
        this.owner = owner;
        this.item = track_item;
    }

    @Override
    public final void run () {
        owner.removeDialog(3);
        owner.setLayout();
        // showAds runs here before the fields are set and before loadAd, which is the reverse of
        // the order in the metadata callback.
        owner.showAds();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
    
        owner.loadAd();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
            
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
    private final Audio193198 owner;
    private final AudioItem item;
}
