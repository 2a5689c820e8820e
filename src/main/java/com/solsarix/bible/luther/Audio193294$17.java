/*
 * Callback run when metadata for a chosen track arrives. It closes dialog 3, fills the activity's
 * track info fields from the track and the metadata, flags track info as shown, opens dialog 2 and
 * logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193294$17
implements MetadataCallback {
    final AudioItem currentTrack;
    final Audio193294 activity;

    Audio193294$17(Audio193294 audio, AudioItem audioItem) {
        this.activity = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio193294.access$4900(this.activity);
        this.activity.trackInfoTitle = this.currentTrack.title;
        // With null metadata, artist, album and year are set to empty strings, so no values from
        // an earlier track remain.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentTrack.description;
        Audio193294.access$4700(this.activity);
        this.activity.showingTrackInfo = true;
        Audio193294.access$5100(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
