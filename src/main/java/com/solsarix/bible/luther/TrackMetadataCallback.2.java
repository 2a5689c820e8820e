/*
 * Fills the owner's track-info fields once metadata for an AudioItem arrives. It removes dialog 3
 * and cancels pending track-info executors, then takes the title and description from the item.
 * Artist, album and year come from the metadata, or become empty strings when the metadata is
 * null. It then marks the owner as started, shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio193340 owner;
    final AudioItem item;
    TrackMetadataCallback(Audio193340 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.cancelTrackInfoExecutors();

        owner.trackInfoTitle = item.title;

        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfo();

        // Set flag to show the dialog
        owner.showingTrackInfo = true;

        owner.setStartedIfNotStarted();

        owner.showDialog(2);

        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
