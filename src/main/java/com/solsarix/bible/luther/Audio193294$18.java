package com.solsarix.bible.luther;

final class Audio193294$18
implements Runnable {
    final /* synthetic */ AudioItem val$currentTrack;
    final /* synthetic */ Audio193294 this$0;

    Audio193294$18(Audio193294 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback for a failed AssetFileDescriptor. It fills the same fields as the
        // metadata path, with all metadata left empty, and still shows dialog 2.
        this.this$0.removeDialog(3);
        Audio193294.access$4900(this.this$0);
        Audio193294.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$currentTrack.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentTrack.description;
        Audio193294.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
