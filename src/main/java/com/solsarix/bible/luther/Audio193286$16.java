/*
 * Passes media callbacks for one AudioItem to its Audio193286 activity: metadata shows track info
 * for that item, and error codes -3 or -1 store the message in lastBadHtml.
 */
package com.solsarix.bible.luther;

final class Audio193286$16 implements MediaCallbacks.Listener {
    final Audio193286 activity;
    final AudioItem item;

    Audio193286$16(Audio193286 audio193286, AudioItem audioitem) {
        activity = audio193286;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 trackmetadata2) {
        activity.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) activity.lastBadHtml = s;
    }
}
