package com.solsarix.bible.luther;

final class Audio193223$17 implements MetadataCallback {

        final Audio193223 this$0;
        final AudioItem val$item;

        @Override
        public final void onMetadataRetrieved(TrackMetadata trackmetadata)
        {
            // Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
            this$0.removeDialog(3);
            Audio193223.access$4900(this$0);
            this$0.trackInfoTitle = val$item.title;
            if(trackmetadata != null)
            {
                this$0.trackInfoArtist = trackmetadata.artist;
                this$0.trackInfoAlbum = trackmetadata.album;
                this$0.trackInfoYear = trackmetadata.year;
            } else
            {
                // Without metadata these are blanked, so the dialog never shows values left from
                // an earlier track.
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // Always cleared, since metadata from this source has no such field.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio193223.access$4700(this$0);
            this$0.showingTrackInfo = true;
            Audio193223.access$5100(this$0);
            this$0.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        Audio193223$17(Audio193223 audio193223, AudioItem audioitem)
        {
            this$0 = audio193223;
            val$item = audioitem;
        }
    }
