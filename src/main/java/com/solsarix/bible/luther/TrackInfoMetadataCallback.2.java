package com.solsarix.bible.luther;

/**
 * Fills the track fields from the item and the metadata, then shows the info dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio193211 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio193211 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Show the track info
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dismiss the dialog
        audio.removeDialog(3);

        // Called before the fields are assigned so the reset does not clear them.
        audio.resetTrackInfo();
        audio.trackTitle = item.title;

        // Without metadata, artist, album and year are blank instead of left over from an earlier
        // track.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.loadTrackArtwork();

        // Show the dialog
        audio.showingTrackInfo = true;
        // Refreshed after all fields are set, so the dialog shows this track.
        audio.refreshTrackInfo();
        audio.showDialog(2);

        // Track this event
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
