/*
 * Media callback bound to one item that passes its metadata to the Audio193280 instance for
 * display, and keeps the error HTML in lastBad7Html only for failure codes -3 and -1.
 */
package com.solsarix.bible.luther;

final class Audio193280$16 implements MediaCallbacks.Listener {
   final Audio193280 audio;
   final AudioItem item;
   
   Audio193280$16(Audio193280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   final public void onMetadata(TrackMetadata2 trackMetadata) {
      audio.showTrackInfo(this.item, trackMetadata);
   }

   @Override
   final public void onError(String html, int failureCode) {
      if (failureCode == -3 || failureCode == -1) {
         audio.lastBad7Html = html;
      }
   }
}
