/*
 * Runnable that swaps the waiting dialog for the track-info dialog when the track details could
 * not be read. It fills only the item's title and description, blanks every other field, and then
 * records an analytics event for the error.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorTask implements Runnable {

    final Audio193201 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio193201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track info
        audio.removeDialog(3);
        Audio193201.resetTrackInfo(audio);
        // The display is refreshed before the track fields are filled; updateTrackInfoViews below
        // shows the new values.
        Audio193201.updateDisplay(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio193201.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // dialog 2: track info
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
