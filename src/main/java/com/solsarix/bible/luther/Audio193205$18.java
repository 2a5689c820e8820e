/*
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * empty. It logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class Audio193205$18 implements Runnable {
    final Audio193205 owner;
    final AudioItem item;
    
    Audio193205$18(Audio193205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.showTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
        return;
    }

}
