/*
 * Listens for media results on behalf of one audio item: metadata shows that item's track info,
 * and a no-page or bad-page error keeps the HTML in lastBadHtml while other error codes are
 * ignored.
 */
package com.solsarix.bible.luther;

final class Audio193320$16 implements MediaCallbacks.Listener {
      Audio193320$16(Audio193320 audio, AudioItem item) {
          this.audio=audio;
          this.item=item;
        }

      final Audio193320 audio;
      final AudioItem item;

	@Override
	public final void onError(String html, int errorCode) {
        if (StreamInfoTask.ERROR_NO_PAGE==errorCode || StreamInfoTask.ERROR_BAD_PAGE==errorCode) {
          audio.lastBadHtml=html;
        }
	}

	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata) {
      audio.showTrackInfo(item,trackMetadata);
	}
}
