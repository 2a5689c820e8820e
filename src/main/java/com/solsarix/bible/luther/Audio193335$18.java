/*
 * Fallback Runnable that fills the owner's track-info fields with only the item's title and
 * description and blanks the rest. It then shows the same dialog as the metadata path and logs an
 * analytics event labelled as an error case.
 */
package com.solsarix.bible.luther;

final class Audio193335$18
    implements Runnable
{

    final Audio193335 owner;
    final AudioItem item;

    Audio193335$18(Audio193335 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio193335.access$4900(owner);
        Audio193335.access$5100(owner);
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        Audio193335.access$4700(owner);
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
