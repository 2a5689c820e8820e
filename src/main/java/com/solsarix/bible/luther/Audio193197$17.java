/*
 * Fills the track-info fields of an Audio193197 from one AudioItem and the TrackMetadata delivered
 * for it. Dialog 3 is removed first; the fields are then set, track info is marked as showing,
 * dialog 2 is shown and an analytics event is logged.
 */
package com.solsarix.bible.luther;

final class Audio193197$17 implements TrackMetadataListener
{
    final Audio193197             audio;
    final AudioItem item;

    Audio193197$17(final Audio193197 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata)
    {
        audio.removeDialog(3);
        Audio193197.access$4900(audio);
        audio.trackTitle = item.title;
        // A null metadata blanks artist, album and year, so values from an earlier track are not
        // carried over; the shoutcast field is blanked in both cases.
        if (metadata != null)
        {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio193197.access$4700(audio);
        audio.trackInfoShowing = true;
        Audio193197.access$5100(audio);
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
