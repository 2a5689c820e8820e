package com.solsarix.bible.luther;

// Shows the track info of an audio item once its metadata is received.
final class Audio193324$17 implements MetadataCallback {
    final /* synthetic */ Audio193324 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio193324$17(final Audio193324 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onMetadataReceived(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio193324.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are set to empty strings so values from an
        // earlier item do not linger.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio193324.access$4700(this.this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audio193324.access$5100(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
