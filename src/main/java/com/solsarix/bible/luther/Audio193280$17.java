/*
 * Metadata callback for one item that fills the Audio193280 track fields, refreshes labels and
 * dialog, replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193280$17 implements MetadataCallback {
   final Audio193280 audio;
   final AudioItem item;
   
   Audio193280$17(Audio193280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   final public void onMetadataLoaded(TrackMetadata metadata) {
	  audio.removeDialog(3);
      audio.clearTrackInfoLoading();
      audio.trackTitle = this.item.title;
      // Null metadata sets artist, album and year to empty strings, so no values remain from an
      // earlier track. Title and description always come from the item.
      if(metadata != null) {
         audio.trackArtist = metadata.artist;
         audio.trackAlbum = metadata.album;
         audio.trackYear = metadata.year;
      } else {
         audio.trackArtist = "";
         audio.trackAlbum = "";
         audio.trackYear = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = this.item.description;
      audio.updateTrackInfoLabels();
      audio.showingTrackInfo = true;
      audio.refreshTrackInfoDialog();
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
