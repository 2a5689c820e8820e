package com.solsarix.bible.luther;

/**
 * The fallback when the metadata cannot be read: it shows only the title and description, and
 * blanks the rest. The analytics label separates this path from the metadata path.
 */
final class Audio193323$18 implements Runnable {
    final Audio193323 audio;
    final AudioItem item;

    Audio193323$18(Audio193323 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio193323.access$4900(this.audio);
        Audio193323.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio193323.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
