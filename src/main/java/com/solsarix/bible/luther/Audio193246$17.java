/*
 * Fills the outer activity's track-info fields from loaded metadata, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the metadata, or become empty when it is null, and the shoutcast field is cleared. Fields are
 * refreshed and the dialog prepared before it is shown, and an analytics event records the
 * metadata path.
 */
package com.solsarix.bible.luther;

final class Audio193246$17 implements MetadataCallback
{
    final Audio193246 outer;
    final AudioItem item;

    Audio193246$17(Audio193246 audio193246, AudioItem audioitem)
    {
        outer = audio193246;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        Audio193246.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;

        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio193246.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio193246.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
