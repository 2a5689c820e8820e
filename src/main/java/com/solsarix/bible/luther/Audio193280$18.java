/*
 * Shows track info for one item without metadata, clearing every field except title and
 * description, replacing dialog 3 with dialog 2 and logging under its own analytics label.
 */
package com.solsarix.bible.luther;

final class Audio193280$18 implements Runnable {
   final Audio193280 audio;
   final AudioItem item;
   
   Audio193280$18(Audio193280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   final public void run() {
	  audio.removeDialog(3);
      audio.clearTrackInfoLoading();
      // Here the dialog is refreshed before the fields are reset, whereas the metadata callback
      // refreshes it after updating them.
      audio.refreshTrackInfoDialog();
      audio.trackTitle = this.item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = this.item.description;
      audio.updateTrackInfoLabels();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
