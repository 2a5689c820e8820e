package com.solsarix.bible.luther;

final class Audio193336$17 implements com.solsarix.bible.luther.MetadataCallback {
   final com.solsarix.bible.luther.Audio193336 owner;
   final com.solsarix.bible.luther.AudioItem item;

    Audio193336$17(com.solsarix.bible.luther.Audio193336 audio193336, com.solsarix.bible.luther.AudioItem audioItem) {
   	 owner = audio193336;
   	 item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(com.solsarix.bible.luther.TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        com.solsarix.bible.luther.Audio193336.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if(metadata != null) {
        	owner.trackInfoArtist = metadata.artist;
        	owner.trackInfoAlbum = metadata.album;
        	owner.trackInfoYear = metadata.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are updated before showingTrackInfo is set and the layout is refreshed.
        com.solsarix.bible.luther.Audio193336.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        com.solsarix.bible.luther.Audio193336.refreshTrackInfoLayout(owner);
        owner.showDialog(2);
        com.solsarix.bible.luther.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
