package com.solsarix.bible.luther;

final class Audio193323$17 implements MetadataCallback {
    final Audio193323 audio;
    final AudioItem item;

    Audio193323$17(Audio193323 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override  // com.solsarix.bible.luther.MetadataCallback
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio193323.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // With no metadata, the fields are blanked so the dialog does not show the previous
        // track's artist, album or year.
        if(metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio193323.access$4700(this.audio);
        // Every field is filled before showDialog(2), so the dialog is built from the current
        // track.
        this.audio.showingTrackInfo = true;
        Audio193323.access$5100(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
