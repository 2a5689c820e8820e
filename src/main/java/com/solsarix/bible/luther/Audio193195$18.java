/*
 * Shows track info for one item with no metadata at all, using only the item's title and
 * description, and logs the event under an AssetFileDescriptor error label.
 */
package com.solsarix.bible.luther;

final class Audio193195$18 implements Runnable {
     final Audio193195 audio;
     final AudioItem item;

     Audio193195$18(Audio193195 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }
     
     @Override
     public final void run() {
          this.audio.removeDialog(3);
          Audio193195.logLastBadTrackInfoHtml(this.audio);
          // Unlike Audio193195$17, trackTrackInfoShowing runs here before the fields are filled
          // and before showingTrackInfo becomes true.
          Audio193195.trackTrackInfoShowing(this.audio);
          this.audio.trackInfoTitle = this.item.title;
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          Audio193195.dismissProgressDialog(this.audio);
          this.audio.showingTrackInfo = true;
          this.audio.showDialog(2);
          com.solsarix.bible.luther.Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
     }
}
