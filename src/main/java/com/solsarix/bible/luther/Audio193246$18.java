/*
 * Shows track info from the item alone: removes dialog 3, resets and prepares the track-info
 * dialog, sets title and description from the item with the other fields empty, refreshes, shows
 * dialog 2 and logs an analytics event for the error path. Unlike the metadata callback, it
 * prepares the dialog before setting the fields.
 */
package com.solsarix.bible.luther;

final class Audio193246$18
    implements Runnable
{
    final Audio193246 outer;
    final AudioItem item;

    Audio193246$18(Audio193246 audio193246, AudioItem audioitem)
    {
        outer = audio193246;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio193246.resetTrackInfo(outer);
        Audio193246.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio193246.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
