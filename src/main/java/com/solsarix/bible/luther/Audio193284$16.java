package com.solsarix.bible.luther;

/**
 * This forwards the item's metadata to the owner.
 */
final class Audio193284$16
  implements MediaCallbacks.Listener
{
  final Audio193284 owner;
  final AudioItem item;

  Audio193284$16(Audio193284 paramAudio193284, AudioItem paramAudioItem)
  {
    this.owner = paramAudio193284;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata2 paramTrackMetadata2)
  {
    Audio193284.access$3100(this.owner, this.item, paramTrackMetadata2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
