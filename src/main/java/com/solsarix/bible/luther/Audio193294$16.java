package com.solsarix.bible.luther;

/**
 * The error codes -3 and -1 record the URL in lastBadHtml. Any other code, including real HTTP
 * statuses, is dropped.
 */
final class Audio193294$16
implements MediaCallbacks.Listener {
    final /* synthetic */ AudioItem val$currentTrack;
    final /* synthetic */ Audio193294 this$0;

    Audio193294$16(Audio193294 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$currentTrack = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackInfo) {
        Audio193294.access$3100(this.this$0, this.val$currentTrack, trackInfo);
    }

    @Override
    public final void onError(String url, int httpStatusCode) {
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
