package com.solsarix.bible.luther;

/**
 * Fallback when no metadata can be read. Only the item's own title and description are shown, and
 * the analytics label marks this path.
 */
final class Audio193223$18 implements Runnable {

        final Audio193223 this$0;
        final AudioItem val$item;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Audio193223.access$4900(this$0);
            Audio193223.access$5100(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio193223.access$4700(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Audio193223$18(Audio193223 audio193223, AudioItem audioitem)
        {
            this$0 = audio193223;
            val$item = audioitem;
        }
    }
