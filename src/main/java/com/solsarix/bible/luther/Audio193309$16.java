/*
 * Forwards track metadata to the owning Audio193309 for display, and stores the error description
 * in lastBadTrackInfoHtml only for codes -1 and -3.
 */
package com.solsarix.bible.luther;

final class Audio193309$16
  implements MediaCallbacks.Listener
{

  final Audio193309 audio;
  final AudioItem item;

  @Override
  public final void onMetadata(TrackMetadata2 metadata)
  {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String description, int code)
  {
    if ((code == -3) || (code == -1))
      audio.lastBadTrackInfoHtml = description;
  }

  Audio193309$16(Audio193309 outer, AudioItem audioitem)
  {
    audio = outer;
    item = audioitem;
  }
}
