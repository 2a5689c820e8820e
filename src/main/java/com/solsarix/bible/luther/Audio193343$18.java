package com.solsarix.bible.luther;

/**
 * same fields as the metadata callback but with no metadata, so artist, album and year are always
 * blank. the event is logged as an AssetFileDescriptor error.
 */
final class Audio193343$18 implements Runnable {
  final Audio193343 activity;
  final AudioItem item;
    
    Audio193343$18(Audio193343 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRetrieval();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
