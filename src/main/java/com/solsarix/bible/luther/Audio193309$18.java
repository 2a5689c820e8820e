/*
 * Shows the track-info dialog with only the item's title and description, all other fields empty,
 * in place of dialog 3, and logs the event as an error case.
 */
package com.solsarix.bible.luther;

final class Audio193309$18
  implements Runnable
{

  final Audio193309 audio;
  final AudioItem item;

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // Unlike the metadata callback, this path prepares the dialog before filling the fields.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  Audio193309$18(Audio193309 outer, AudioItem audioitem)
  {
    audio = outer;
    item = audioitem;
  }
}
