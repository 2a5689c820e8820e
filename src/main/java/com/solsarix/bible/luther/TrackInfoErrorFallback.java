/*
 * Runnable used when track metadata cannot be read: it removes dialog 3, fills the owner's track
 * info fields from the item's title and description with artist, album, year and shoutcast left
 * blank, then shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorFallback implements Runnable
{
  final Audio193213 owner;
  final AudioItem item;
  
  TrackInfoErrorFallback(Audio193213 o, AudioItem i) {
    owner = o; item = i;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.refreshTrackInfoDialog();
    
    // Show the track info without metadata
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.bindTrackInfoViews();
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
