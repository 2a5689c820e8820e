package com.solsarix.bible.luther;

final class Audio193223$16 implements MediaCallbacks.Listener {

        final Audio193223 this$0;
        final AudioItem val$item;

        @Override
        public final void onMetadataLoaded(TrackMetadata2 trackmetadata2)
        {
            Audio193223.access$3100(this$0, val$item, trackmetadata2);
        }

        @Override
        public final void onMetadataError(String s, int i)
        {
            // Only codes -3 and -1 keep the message in lastBadTrackInfoHtml. Any other error code
            // is ignored.
            if(i == -3 || i == -1)
                this$0.lastBadTrackInfoHtml = s;
        }

        Audio193223$16(Audio193223 audio193223, AudioItem audioitem)
        {
            this$0 = audio193223;
            val$item = audioitem;
        }
    }
