/*
 * Shows track info for an item using only its title and description, blanking artist, album, genre
 * and comment, then swaps dialog 3 for dialog 2 and logs an analytics event marking this error
 * path.
 */
package com.solsarix.bible.luther;

final class Audio193313$18 implements Runnable {
    final Audio193313 owner;
    final AudioItem item;
    
    @Override
    public final void run() {
       owner.removeDialog(3);
       Audio193313.access$4900(owner);
       Audio193313.access$5100(owner);
       owner.trackTitle = item.title;
       owner.trackArtist = "";
       owner.trackAlbum = "";
       owner.trackGenre = "";
       owner.trackComment = "";
       owner.trackDescription = item.description;
       Audio193313.access$4700(owner);
       owner.trackInfoReady = true;
       owner.showDialog(2);
       Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio193313$18(Audio193313 owner, AudioItem item) {
       super();
       this.owner = owner;
       this.item = item;
    }
 }
