package com.solsarix.bible.luther;

/**
 * Forwards the metadata result. On error, it keeps the HTML only for codes -3 and -1 and ignores
 * every other code.
 */
final class Audio193323$16 implements MediaCallbacks.Listener {
    final Audio193323 audio;
    final AudioItem item;

    Audio193323$16(Audio193323 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override  // com.solsarix.bible.luther.MediaCallbacks$Listener
    public final void onResult(TrackMetadata2 metadata) {
        Audio193323.access$3100(this.audio, this.item, metadata);
    }

    @Override  // com.solsarix.bible.luther.MediaCallbacks$Listener
    public final void onError(String html, int code) {
        if((code == -3) || (code == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
