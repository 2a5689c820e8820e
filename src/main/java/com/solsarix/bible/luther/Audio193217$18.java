package com.solsarix.bible.luther;

final class Audio193217$18 implements Runnable
{
    final Audio193217 this$0;
    final AudioItem item;

    Audio193217$18(Audio193217 audio, AudioItem paramAudioItem)
    {
        this$0 = audio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Fallback when metadata cannot be read. Only the title and description come from the
        // item, and the other fields are cleared.
        this$0.removeDialog(3);
        Audio193217.access$4900(this$0);
        Audio193217.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio193217.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
