/*
 * Runs when the track's metadata can't be read. It removes dialog 3, opens dialog 2 with only the
 * item's title and description, and leaves every other track-info field blank.
 */
package com.solsarix.bible.luther;

final class Audio193289$18 implements Runnable {
   final Audio193289 activity;
   final AudioItem item;

   Audio193289$18(final Audio193289 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio193289.access$4900(this.activity);
      Audio193289.access$5100(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // These fields live on the activity, so they must be cleared here or values from an earlier
      // track would show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio193289.access$4700(this.activity);
      this.activity.isShowingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
