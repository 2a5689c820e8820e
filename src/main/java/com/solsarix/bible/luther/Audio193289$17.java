/*
 * Once metadata for one item arrives, it removes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193289$17 implements MetadataCallback {
   final Audio193289 activity;
   final AudioItem item;

   Audio193289$17(final Audio193289 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
      this.activity.removeDialog(3);
      Audio193289.access$4900(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if (trackMetadata != null) {
         this.activity.trackInfoArtist = trackMetadata.artist;
         this.activity.trackInfoAlbum = trackMetadata.album;
         this.activity.trackInfoGenre = trackMetadata.genre;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoGenre = "";
      }
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio193289.access$4700(this.activity);
      this.activity.isShowingTrackInfo = true;
      Audio193289.access$5100(this.activity);
      this.activity.showDialog(2);
      Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
