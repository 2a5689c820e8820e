/*
 * Fills the track info fields of Audio193320 for one item once metadata has loaded, then replaces
 * dialog 3 with dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193320$17 implements MetadataCallback {
    Audio193320$17(Audio193320 audio, AudioItem item) {
		this.audio=audio;
		this.item=item;
	}

	final Audio193320 audio;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
      audio.removeDialog(3);
      audio.showTrackInfoMenuInPreferences();
      audio.trackInfoTitle=item.title;
      // Null metadata blanks artist, album and year instead of leaving values from a previously
      // shown track.
      if (null!=trackMetadata) {
        audio.trackInfoArtist=trackMetadata.artist;
        audio.trackInfoAlbum=trackMetadata.album;
        audio.trackInfoYear=trackMetadata.year;
      }
      else {
        audio.trackInfoArtist="";
        audio.trackInfoAlbum="";
        audio.trackInfoYear="";
      }
      audio.trackInfoShoutcast="";
      audio.trackInfoDescription=item.description;
      audio.generateTrackInfoTemplate();
      audio.showingTrackInfo=true;
      audio.updatePreferencesView();
      audio.showDialog(2);
      Analytics.sendEvent(
          "Audio",
          "Show Track Info",
          "MediaMetadata");
    }
}
