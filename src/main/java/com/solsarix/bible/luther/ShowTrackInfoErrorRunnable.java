package com.solsarix.bible.luther;

/**
 * Fallback for when metadata could not be read: shows the dialog with only the item's title and
 * description.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio193211 audio;
    final AudioItem item;

    ShowTrackInfoErrorRunnable(Audio193211 bibleAudio, AudioItem item) {
        this.audio = bibleAudio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the dialog
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.refreshTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.loadTrackArtwork();

        // Show the dialog
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // Track this event
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
