/*
 * Opens the same track-info dialog as the metadata callback but with only the item's title and
 * description, all other fields blank, and logs the event as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class Audio193306$18 implements Runnable
{
  Audio193306$18( Audio193306 audioActivity, AudioItem audioItem)
  {
    this.audio = audioActivity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
	  audio.removeDialog(3);
	  Audio193306.access$4900(audio);
	  Audio193306.access$5100(audio);
	  audio.trackInfoTitle = item.title;
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	  audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  Audio193306.access$4700(audio);
	  audio.showingTrackInfo = true;
	  audio.showDialog(2);
	  Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  
  final Audio193306 audio;
  final AudioItem item;
}
