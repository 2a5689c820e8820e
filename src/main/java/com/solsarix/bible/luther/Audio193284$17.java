package com.solsarix.bible.luther;

/**
 * This shows track info from the retrieved metadata.
 */
final class Audio193284$17
  implements MetadataCallback
{
  final Audio193284 owner;
  final AudioItem item;

  Audio193284$17(Audio193284 paramAudio193284, AudioItem paramAudioItem)
  {
    this.owner = paramAudio193284;
    this.item = paramAudioItem;
  }

  @Override
  @SuppressWarnings("deprecation")
public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.owner.removeDialog(3);
    Audio193284.access$4900(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year. Title and description always come from the
    // item.
    if (paramTrackMetadata != null)
    {
      this.owner.trackInfoArtist = paramTrackMetadata.artist;
      this.owner.trackInfoAlbum = paramTrackMetadata.album;
      this.owner.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio193284.access$4700(this.owner);
    // The flag is set before the dialog is shown.
    this.owner.showingTrackInfo = true;
    Audio193284.access$5100(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
