package com.solsarix.bible.luther;

final class Audio193217$17
    implements MetadataCallback
{
    final Audio193217 this$0;
    final AudioItem item;

    Audio193217$17(Audio193217 audio, AudioItem paramAudioItem)
    {
        this$0 = audio;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fetched metadata.
        this$0.removeDialog(3);
        Audio193217.access$4900(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        }
        else
        {
            // Null metadata clears these fields, so values from an earlier track are not shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio193217.access$4700(this$0);
        // Set before showDialog so the dialog being built sees it.
        this$0.showingTrackInfo = true;
        Audio193217.access$5100(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
