package com.solsarix.bible.luther;

final class Audio193336$18 implements Runnable {
	final com.solsarix.bible.luther.Audio193336 owner;
    final com.solsarix.bible.luther.AudioItem item;

   Audio193336$18(com.solsarix.bible.luther.Audio193336 audio193336, com.solsarix.bible.luther.AudioItem audioItem) {
  	 owner = audio193336;
  	 item = audioItem;
   }

   @Override
   public final void run()
   {
       // Fallback when track info cannot be read: only the title and description come from the
       // item.
       owner.removeDialog(3);
       com.solsarix.bible.luther.Audio193336.resetTrackInfoState(owner);
       com.solsarix.bible.luther.Audio193336.refreshTrackInfoLayout(owner);
	   owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       com.solsarix.bible.luther.Audio193336.updateTrackInfoViews(owner);
       owner.showingTrackInfo = true;
       owner.showDialog(2);
       // The label tells this path apart from the MediaMetadata one in analytics.
       com.solsarix.bible.luther.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
