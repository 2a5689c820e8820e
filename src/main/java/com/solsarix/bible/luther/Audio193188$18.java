/*
 * Opens the owner's track info dialog for one item using only its title and description, with
 * artist, album, year and shoutcast left empty; the analytics label marks this as the
 * AssetFileDescriptor error path.
 */
package com.solsarix.bible.luther;

final class Audio193188$18 implements Runnable {
    final Audio193188 owner;
    final AudioItem item;
    
    Audio193188$18(final Audio193188 owner, final AudioItem item){
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio193188.access$4900(this.owner);
        // Unlike the metadata callback, access$5100 runs here before the fields are filled rather
        // than just before the dialog is shown.
        Audio193188.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio193188.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
