/*
 * Fills the owner's track-info fields for one item once its metadata has loaded, then opens the
 * track info dialog and logs an analytics event tagged MediaMetadata.
 */
package com.solsarix.bible.luther;

final class Audio193188$17 implements MetadataCallback {
    final Audio193188 owner;
    final AudioItem item;
    
    Audio193188$17(final Audio193188 owner, final AudioItem item){
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // The dialog with id 3 is dismissed first, and showingTrackInfo is set before the dialog
        // with id 2 is opened.
        this.owner.removeDialog(3);
        Audio193188.access$4900(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio193188.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        Audio193188.access$5100(this.owner);
        this.owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
