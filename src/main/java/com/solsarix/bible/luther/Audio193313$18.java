package com.solsarix.bible.luther;

final class Audio193313$18 implements Runnable {
    final Audio193313 this$0;
    final AudioItem val$item;
    
    @Override
    public final void run() {
       // This runs instead of the metadata path, with blank metadata. Unlike that path,
       // access$5100 runs here before the track fields are filled in.
       this$0.removeDialog(3);
       Audio193313.access$4900(this$0);
       Audio193313.access$5100(this$0);
       this$0.trackTitle = val$item.title;
       this$0.trackArtist = "";
       this$0.trackAlbum = "";
       this$0.trackGenre = "";
       this$0.trackComment = "";
       this$0.trackDescription = val$item.description;
       Audio193313.access$4700(this$0);
       this$0.trackInfoReady = true;
       this$0.showDialog(2);
       Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio193313$18(Audio193313 x0, AudioItem item) {
       super();
       this$0 = x0;
       val$item = item;
    }
 }
