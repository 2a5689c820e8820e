package com.solsarix.bible.luther;

/**
 * fills the track info fields for item from the retrieved metadata, then shows dialog 2 in place
 * of dialog 3.
 */
final class Audio193343$17 implements MetadataCallback {
  final Audio193343 activity;
  final AudioItem item;
    
    Audio193343$17(Audio193343 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRetrieval();
    this.activity.trackInfoTitle = this.item.title;
    // null metadata blanks artist, album and year so values from a previous track are not shown.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // the fields are set first so the refreshed info and the dialog reflect this item.
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
