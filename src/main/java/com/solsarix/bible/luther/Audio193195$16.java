/*
 * Forwards metadata results for one audio item to the owning Audio193195: metadata goes to
 * showTrackInfo, and an error's HTML is kept only for codes -3 and -1.
 */
package com.solsarix.bible.luther;

final class Audio193195$16 implements MediaCallbacks.Listener {
     final Audio193195 audio;
     final AudioItem item;

     Audio193195$16(Audio193195 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }
     
     @Override
     public final void onMetadata(TrackMetadata2 metadata) {
          this.audio.showTrackInfo(this.item, metadata);
     }
     
     @Override
     public final void onError(String html, int code) {
          if ((code == -3) || (code == -1)) {
               this.audio.lastBadTrackInfoHtml = html;
          }
     }
}
