package com.solsarix.bible.luther;

final class Audio193313$17 implements MetadataCallback {
    final Audio193313 this$0;
    final AudioItem val$item;
    
    @Override
    public final void onMetadata(TrackMetadata tInfo) {
       this$0.removeDialog(3);
       Audio193313.access$4900(this$0);
       this$0.trackTitle = val$item.title;

       // A null result gives blank strings rather than null, so the track fields are never null
       // when dialog 2 opens.
       if (tInfo != null) {
          this$0.trackArtist = tInfo.artist;
          this$0.trackAlbum = tInfo.album;
          this$0.trackGenre = tInfo.genre;
       } else {
          this$0.trackArtist = "";
          this$0.trackAlbum = "";
          this$0.trackGenre = "";
       }

       this$0.trackComment = "";
       this$0.trackDescription = val$item.description;
       Audio193313.access$4700(this$0);
       // trackInfoReady is set after all track fields are filled, and dialog 2 is shown only after
       // that.
       this$0.trackInfoReady = true;
       Audio193313.access$5100(this$0);
       this$0.showDialog(2);
       Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio193313$17(Audio193313 x0, AudioItem item) {
       super();
       this$0 = x0;
       val$item = item;
    }
 }
