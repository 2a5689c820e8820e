/*
 * Forwards media callbacks for one captured track to the activity: metadata goes to showTrackInfo,
 * and some errors record the failing stream URL.
 */
package com.solsarix.bible.luther;

final class Audio193223$16 implements MediaCallbacks.Listener {

        final Audio193223 activity;
        final AudioItem item;

        @Override
        public final void onMetadata(TrackMetadata2 metadata)
        {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String streamUrl, int code)
        {
            // Only codes -3 and -1 record the URL; any other code is ignored.
            if(code == -3 || code == -1)
                activity.lastBadTrackInfoHtml = streamUrl;
        }

        Audio193223$16(Audio193223 audio193223, AudioItem audioitem)
        {
            activity = audio193223;
            item = audioitem;
        }
    }
