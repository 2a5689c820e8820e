/*
 * Shows track info for one AudioItem using only its title and description, blanking artist, album,
 * year and shoutcast, then shows dialog 2 and logs the event under an error label.
 */
package com.solsarix.bible.luther;

final class Audio193197$18
        implements Runnable
{
    final Audio193197             audio;
    final AudioItem item;

    Audio193197$18(final Audio193197 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    @SuppressWarnings("ucd")
    public final void run()
    {
        audio.removeDialog(3);
        Audio193197.access$4900(audio);
        Audio193197.access$5100(audio);
        // Unlike the TrackMetadata listener, access$5100 runs here before the fields are set
        // rather than after.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio193197.access$4700(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
