package com.solsarix.bible.luther;

// Receives the stream info for an audio item.
final class Audio193324$16 implements StreamInfoTask.Listener {
    final /* synthetic */ Audio193324 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio193324$16(final Audio193324 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onPlaybackResult(final StreamInfo trackInfo) {
        Audio193324.access$3100(this.this$0, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String errorUrl, final int errorCause) {
        // Only error causes -3 and -1 record the URL in lastBad7Html; other causes are ignored.
        if (errorCause == -3 || errorCause == -1) {
            this.this$0.lastBad7Html = errorUrl;
        }
    }
}
