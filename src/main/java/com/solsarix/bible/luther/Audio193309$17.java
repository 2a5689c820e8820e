/*
 * Fills the track-info fields of Audio193309 from the item and from the loaded metadata, then
 * replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193309$17
  implements MetadataCallback
{

  final Audio193309 audio;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // Null metadata sets artist, album and year to empty strings, so fields are never left unset.
    if (metadata != null)
    {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  Audio193309$17(Audio193309 outer, AudioItem audioitem)
  {
    audio = outer;
    item = audioitem;
  }
}
