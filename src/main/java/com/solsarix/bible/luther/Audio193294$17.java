package com.solsarix.bible.luther;

final class Audio193294$17
implements MetadataCallback {
    final /* synthetic */ AudioItem val$currentTrack;
    final /* synthetic */ Audio193294 this$0;

    Audio193294$17(Audio193294 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // track, not from the metadata.
        this.this$0.removeDialog(3);
        Audio193294.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$currentTrack.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            // With no metadata the fields are set to empty strings, not null, so the dialog shows
            // blanks.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentTrack.description;
        Audio193294.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio193294.access$5100(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
