/*
 * Fills the track info fields from the loaded metadata and the item, then shows dialog 2 and logs
 * an analytics event. Dialog 3 is removed first.
 */
package com.solsarix.bible.luther;

final class TrackMetadataCallback implements MetadataCallback {
  final Audio193317 audio;
  final AudioItem item;
  TrackMetadataCallback(Audio193317 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata meta) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty artist, album and year instead of values.
    if (meta != null) {
      audio.trackInfoArtist = meta.artist;
      audio.trackInfoAlbum = meta.album;
      audio.trackInfoYear = meta.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoLabels();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
