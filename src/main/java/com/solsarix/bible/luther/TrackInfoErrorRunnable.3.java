/*
 * A Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast. It then logs an analytics event labelled as an
 * error.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio193317 audio;
  final AudioItem item;

  TrackInfoErrorRunnable(Audio193317 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoLabels();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
