/*
 * Fills the owner's track-info fields from an AudioItem and optional media metadata once the
 * metadata arrives, then refreshes the track-info view and shows dialog 2.
 */
package com.solsarix.bible.luther;

final class ShowTrackInfoCallback implements
MediaMetadataCallback {

    final Audio193292 owner;
    final AudioItem item;

    ShowTrackInfoCallback(final Audio193292 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaMetadata(MediaMetadataInfo metadata) {
        // Dialog 3 is removed and the fields are reset before any field is filled.
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            // Without metadata, artist, album and year are set to empty strings.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // prepareTrackInfo runs after every field is set and before the flag and the view refresh.
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
        Analytics.trackEvent("Audio",
                    "Show Track Info", "MediaMetadata");

    }
}
