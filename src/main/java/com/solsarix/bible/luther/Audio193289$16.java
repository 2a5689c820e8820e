/*
 * Passes metadata results for one audio item back to the Audio193289 activity. Metadata goes to
 * showTrackInfo, and an error message is stored in metadataMessage only for codes -3 and -1.
 */
package com.solsarix.bible.luther;

final class Audio193289$16 implements MediaCallbacks.Listener {
   final Audio193289 activity;
   final AudioItem item;

   Audio193289$16(final Audio193289 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(final TrackMetadata2 metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(final String message, final int code) {
      // The message is only kept for these two codes.
      if (code == -3 || code == -1)
         this.activity.metadataMessage = message;
   }
}
