package com.solsarix.bible.luther;

final class TrackInfoCallback implements MetadataCallback {

    final AudioItem track;
    final Audio193199 activity;

    TrackInfoCallback(final Audio193199 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // The earlier dialog and track info are cleared before new values are set, so nothing from
        // a previous track carries over.
        activity.removeDialog(3);
        Audio193199.clearTrackInfo(activity);
        activity.trackInfoTitle = track.title;
        // With null metadata, artist, album and year are empty. Title and description always come
        // from the track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio193199.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio193199.updateTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
