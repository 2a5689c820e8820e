/*
 * Callback run once an item's metadata has loaded: it fills the owner's track-info fields from the
 * item and the metadata, shows the owner's dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193335$17 implements MetadataCallback
{

    final Audio193335 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audio193335.access$4900(owner);
        owner.mTrackInfoTitle = item.title;
        // Without metadata, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (metadata != null)
        {
            owner.mTrackInfoArtist = metadata.artist;
            owner.mTrackInfoAlbum = metadata.album;
            owner.mTrackInfoYear = metadata.year;
        } else
        {
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not metadata arrived.
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        Audio193335.access$4700(owner);
        owner.mShowingTrackInfo = true;
        Audio193335.access$5100(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio193335$17(Audio193335 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
