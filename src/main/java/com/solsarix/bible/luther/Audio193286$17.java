/*
 * Fills the activity's track-info fields for one item from loaded metadata, then shows dialog 2
 * and records an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193286$17 implements MetadataCallback {
    final Audio193286 activity;
    final AudioItem item;

    Audio193286$17(Audio193286 audio193286, AudioItem audioitem) {
        activity = audio193286;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item
        // rather than the metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        // The dialog is prepared and shown only after every field is set and showingTrackInfo is
        // true.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
