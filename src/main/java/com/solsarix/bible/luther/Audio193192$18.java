package com.solsarix.bible.luther;

final class Audio193192$18 implements Runnable {
    final Audio193192 owner;
    final /* synthetic */ AudioItem val$item;
    
    Audio193192$18(final Audio193192 owner, final AudioItem val$item){
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio193192.access$4900(this.owner);
        // Unlike the metadata callback, access$5100 runs here before the fields are assigned.
        Audio193192.access$5100(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        Audio193192.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label differs from the metadata path, so the two outcomes are counted apart.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
