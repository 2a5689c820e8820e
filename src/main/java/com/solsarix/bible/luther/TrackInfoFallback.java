package com.solsarix.bible.luther;

final class TrackInfoFallback implements Runnable {

    final AudioItem track;
    final Audio193199 activity;

    TrackInfoFallback(final Audio193199 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        // Title and description come from the track, and every other field is set empty.
        activity.removeDialog(3);
        Audio193199.clearTrackInfo(activity);
        // Here the dialog is updated right after clearing, before the new fields are set.
        Audio193199.updateTrackInfoDialog(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio193199.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
