package com.solsarix.bible.luther;

final class Audio193299$17
implements MetadataCallback {
    final /* synthetic */ Audio193299 audio;
    final /* synthetic */ AudioItem audioItem;

    Audio193299$17(Audio193299 audio193299, AudioItem audioItem) {
        this.audio = audio193299;
        this.audioItem = audioItem;
    }

    /**
     * Replaces dialog 3 with the track-info dialog 2 once metadata arrives, filling the trackInfo
     * fields first so the dialog shows this track.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio193299.access$4900(this.audio);
        Audio193299 audio193299 = this.audio;
        AudioItem audioItem = this.audioItem;
        audio193299.trackInfoTitle = audioItem.title;
        if (trackMetadata != null) {
            audio193299.trackInfoArtist = trackMetadata.artist;
            audio193299.trackInfoAlbum = trackMetadata.album;
            audio193299.trackInfoGenre = trackMetadata.genre;
        } else {
            audio193299.trackInfoArtist = "";
            audio193299.trackInfoAlbum = "";
            audio193299.trackInfoGenre = "";
        }
        audio193299.trackInfoComment = "";
        audio193299.trackInfoPath = audioItem.path;
        Audio193299.access$4700(audio193299);
        audio193299.showingTrackInfo = true;
        Audio193299.access$5100(audio193299);
        audio193299.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
