/*
 * Takes loaded track metadata and fills the owner's track info fields from it and from the item's
 * title and description, then binds the views, refreshes and shows dialog 2 and logs an analytics
 * event.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback
{
  final Audio193213 owner;
  final AudioItem item;
  
  TrackInfoMetadataCallback(Audio193213 o, AudioItem i) {
    owner = o; item = i;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    
    // Null metadata still opens the dialog, with artist, album and year as empty strings.
    if (metadata != null)
    {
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
    owner.bindTrackInfoViews();
    
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoDialog();

    owner.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
