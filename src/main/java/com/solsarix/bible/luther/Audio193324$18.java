package com.solsarix.bible.luther;

/**
 * Shows track info with only the title and description, leaving the other fields blank. The
 * analytics label records the AssetFileDescriptor error path.
 */
final class Audio193324$18 implements Runnable {
    final /* synthetic */ Audio193324 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio193324$18(final Audio193324 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio193324.access$4900(this.this$0);
        Audio193324.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio193324.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
