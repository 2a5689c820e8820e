package com.solsarix.bible.luther;

/**
 * Shows the track info dialog with only the item's own title and description when its
 * metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio193339 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio193339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Unlike the metadata path, loading stops before the fields are set.
        owner.removeDialog(3);
        Audio193339.resetTrackInfoFields(owner);
        Audio193339.stopTrackInfoLoading(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio193339.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // A separate label keeps this fallback apart from successful metadata in analytics.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
