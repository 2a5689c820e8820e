package com.solsarix.bible.luther;

/**
 * bound to one AudioItem so metadata that arrives later is matched to the track it was requested
 * for.
 */
final class Audio193343$16 implements MediaCallbacks.Listener {
  final Audio193343 activity;
  final AudioItem item;
    
    Audio193343$16(Audio193343 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata2 metadata)
  {
    this.activity.handleTrackMetadata(this.item, metadata);
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // only statuses -3 and -1 keep the html. others leave lastInvalidTrackHtml unchanged.
    if ((status == -3) || (status == -1))
      this.activity.lastInvalidTrackHtml = html;
  }
}
