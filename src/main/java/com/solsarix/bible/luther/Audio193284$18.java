package com.solsarix.bible.luther;

/**
 * When metadata cannot be read, this shows the same track info with the metadata fields left
 * blank.
 */
final class Audio193284$18
  implements Runnable
{
  final Audio193284 owner;
  final AudioItem item;

  Audio193284$18(Audio193284 paramAudio193284, AudioItem paramAudioItem)
  {
    this.owner = paramAudio193284;
    this.item = paramAudioItem;
  }

  @Override
  @SuppressWarnings("deprecation")
public final void run()
  {
    this.owner.removeDialog(3);
    Audio193284.access$4900(this.owner);
    Audio193284.access$5100(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio193284.access$4700(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    // The label tells this path apart from the metadata path in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
