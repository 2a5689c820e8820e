/*
 * When metadata for an item arrives, fills the owner's track fields, marks track info ready, swaps
 * dialog 3 for dialog 2 and logs the event to analytics.
 */
package com.solsarix.bible.luther;

final class Audio193313$17 implements MetadataCallback {
    final Audio193313 owner;
    final AudioItem item;
    
    @Override
    public final void onMetadataLoaded(TrackMetadata tInfo) {
       owner.removeDialog(3);
       Audio193313.access$4900(owner);
       owner.trackTitle = item.title;

       // A null result still shows the dialog, with artist, album and genre set to empty strings.
       if (tInfo != null) {
          owner.trackArtist = tInfo.artist;
          owner.trackAlbum = tInfo.album;
          owner.trackGenre = tInfo.genre;
       } else {
          owner.trackArtist = "";
          owner.trackAlbum = "";
          owner.trackGenre = "";
       }

       owner.trackComment = "";
       owner.trackDescription = item.description;
       Audio193313.access$4700(owner);
       owner.trackInfoReady = true;
       Audio193313.access$5100(owner);
       owner.showDialog(2);
       Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio193313$17(Audio193313 owner, AudioItem item) {
       super();
       this.owner = owner;
       this.item = item;
    }
 }
