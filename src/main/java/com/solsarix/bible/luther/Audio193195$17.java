/*
 * Fills the Audio193195 track-info fields for one item from loaded metadata, then swaps dialog 3
 * for dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193195$17 implements MetadataCallback {
     final Audio193195 audio;
     final AudioItem item;

     Audio193195$17(Audio193195 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }
     
     @Override
     public final void onMetadataLoaded(TrackMetadata metadata) {
          this.audio.removeDialog(3);
          Audio193195.logLastBadTrackInfoHtml(this.audio);
          this.audio.trackInfoTitle = this.item.title;
          // A null result still opens the dialog, with artist, album and year set to empty
          // strings; title and description come from the item in both cases.
          if (metadata != null) {
               this.audio.trackInfoArtist = metadata.artist;
               this.audio.trackInfoAlbum = metadata.album;
               this.audio.trackInfoYear = metadata.year;
          } else {
               this.audio.trackInfoArtist = "";
               this.audio.trackInfoAlbum = "";
               this.audio.trackInfoYear = "";
          }
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          Audio193195.dismissProgressDialog(this.audio);
          this.audio.showingTrackInfo = true;
          Audio193195.trackTrackInfoShowing(this.audio);
          this.audio.showDialog(2);
          com.solsarix.bible.luther.Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
     }
}
