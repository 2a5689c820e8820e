/*
 * Shows track info from the AudioItem alone, with artist, album, year and shoutcast left empty,
 * and logs the event under the AssetFileDescriptor error label.
 */
package com.solsarix.bible.luther;

final class ShowTrackInfoFallback implements Runnable {

    final Audio193292 owner;
    final AudioItem item;

    ShowTrackInfoFallback(final Audio193292 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the metadata callback, the view is refreshed before the fields are filled, not
        // after.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
