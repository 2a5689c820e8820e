/*
 * Fills the activity's track info when metadata arrives. The title and description come from the
 * AudioItem, while artist, album and year come from the metadata, or become empty strings when it
 * is null. It then clears shoutcast, sets showingTrackInfo, swaps dialog 3 for dialog 2 and logs
 * an analytics event.
 */
package com.solsarix.bible.luther;

final class ShowTrackInfoMetadataCallback implements MetadataCallback {
    final Audio193269 activity;
    final AudioItem item;

    ShowTrackInfoMetadataCallback(final Audio193269 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata m) {
        activity.removeDialog(3);
        Audio193269.access$4900(activity);
        activity.trackInfoTitle = item.title;
        if (m != null) {
            activity.trackInfoArtist = m.artist;
            activity.trackInfoAlbum = m.album;
            activity.trackInfoYear = m.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio193269.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio193269.access$5100(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
