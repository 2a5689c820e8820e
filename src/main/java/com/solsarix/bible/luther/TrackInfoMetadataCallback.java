/*
 * Callback that closes the waiting dialog once metadata is loaded and fills the track fields.
 * Title and description come from the item, and artist, album and year come from the metadata. The
 * views and display are then refreshed, the track-info dialog is opened and an analytics event is
 * recorded.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio193201 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio193201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // dialog 3: waiting for track info
        audio.removeDialog(3);
        Audio193201.resetTrackInfo(audio);
        audio.trackTitle = item.title;

        // A null metadata still opens the dialog, with artist, album and year blank and only the
        // item's own title and description shown.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio193201.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio193201.updateDisplay(audio);
        // dialog 2: track info
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
