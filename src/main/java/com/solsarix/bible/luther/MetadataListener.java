/*
 * Fills the owner's track info fields from the loaded metadata and the item, then swaps dialog 3
 * for dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

/**
 * Shows the track info dialog once the metadata of a track has been loaded.
 */
final class MetadataListener implements MetadataCallback {

    final Audio193339 owner;
    final AudioItem item;

    MetadataListener(Audio193339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio193339.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left empty.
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
        Audio193339.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio193339.stopTrackInfoLoading(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
