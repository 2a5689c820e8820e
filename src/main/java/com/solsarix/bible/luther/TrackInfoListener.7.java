/*
 * Passes fetched track metadata on to audio.showTrackInfo. On an error it keeps the warning text
 * in lastBadHtml only for the no-page and bad-page statuses, and ignores other errors.
 */
package com.solsarix.bible.luther;

final class TrackInfoListener implements TrackInfoFetcher.Listener {
  final Audio193317 audio;
  final AudioItem item;
  TrackInfoListener(Audio193317 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata2 meta) {
    audio.showTrackInfo(item, meta);
  }

  @Override
  public final void onError(final String warning, final int status) {
    if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
      audio.lastBadHtml = warning;
    }
  }
}
