/*
 * Fills the activity's track-info fields once metadata for an item has loaded, then sets
 * showingTrackInfo, shows dialog 2 in place of dialog 3, and logs an analytics event tagged
 * MediaMetadata.
 */
package com.solsarix.bible.luther;

final class Audio193306$17 implements MetadataCallback
{
  Audio193306$17( Audio193306 audioActivity, AudioItem audioItem)
  {
    this.audio = audioActivity;
    this.item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata)
  {
    this.audio.removeDialog(3);
    Audio193306.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Null metadata still opens the dialog, with blank artist, album and year beside the item's
    // own title and description.
    if (trackMetadata != null)
    {
      this.audio.trackInfoArtist = trackMetadata.artist;
      this.audio.trackInfoAlbum = trackMetadata.album;
      this.audio.trackInfoYear = trackMetadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio193306.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    Audio193306.access$5100(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
  
  final Audio193306 audio;
  final AudioItem item;
}
