package com.solsarix.bible.luther;

final class Audio193299$18
implements Runnable {
    final /* synthetic */ Audio193299 audio;
    final /* synthetic */ AudioItem audioItem;

    Audio193299$18(Audio193299 audio193299, AudioItem audioItem) {
        this.audio = audio193299;
        this.audioItem = audioItem;
    }

    /**
     * Fallback when metadata cannot be read. It shows the same dialog with only title and path,
     * blanking the rest so a previous track's values don't linger.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio193299.access$4900(this.audio);
        Audio193299.access$5100(this.audio);
        Audio193299 audio193299 = this.audio;
        AudioItem audioItem = this.audioItem;
        audio193299.trackInfoTitle = audioItem.title;
        audio193299.trackInfoArtist = "";
        audio193299.trackInfoAlbum = "";
        audio193299.trackInfoGenre = "";
        audio193299.trackInfoComment = "";
        audio193299.trackInfoPath = audioItem.path;
        Audio193299.access$4700(audio193299);
        audio193299.showingTrackInfo = true;
        audio193299.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
