/*
 * Shows track info with only the audio item's title and description, blanking the other fields,
 * then opens dialog 2 and records the event under an error label. One owner helper runs before the
 * fields are set here, but after them in the metadata callback.
 */
package com.solsarix.bible.luther;

// Inner class for showing the current track's metadata
final class Audio193204$18 implements Runnable {
    final Audio193204 owner;
    final AudioItem item;

    Audio193204$18(final Audio193204 audio193204, final AudioItem audioItem) {
        owner = audio193204;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio193204.access$4900(owner);
        Audio193204.access$5100(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio193204.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
