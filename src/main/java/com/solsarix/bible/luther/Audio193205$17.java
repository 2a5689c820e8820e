/*
 * Fills the owner's track-info fields once metadata loads and shows dialog 2 after removing dialog
 * 3. The title and description always come from the item, and an analytics event names the
 * metadata source.
 */
package com.solsarix.bible.luther;

final class Audio193205$17 implements MetadataCallback {
    final Audio193205 owner;
    final AudioItem item;
    
    Audio193205$17(Audio193205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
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
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio","Show Track Info","MediaMetadata");
        return;
    }
    
}
