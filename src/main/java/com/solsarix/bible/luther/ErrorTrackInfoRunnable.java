/*
 * Shows track info with no metadata for an AudioItem. It removes dialog 3 and cancels the owner's
 * track-info executors, then fills only the title and description from the item, blanking the
 * other fields. Finally it shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class ErrorTrackInfoRunnable implements Runnable {
    final Audio193340 owner;
    final AudioItem item;
    ErrorTrackInfoRunnable(Audio193340 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.cancelTrackInfoExecutors();

        owner.setStartedIfNotStarted();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfo();

        // Show the Info dialog without metadata
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
