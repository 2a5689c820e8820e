/*
 * Passes metadata for an AudioItem to the activity's showTrackInfo; on an error with code -3 or -1
 * it records the path in lastBad7Html, and other codes are ignored.
 */
package com.solsarix.bible.luther;

final class ShowTrackInfoListener implements MediaCallbacks.Listener {
    final Audio193269 activity;
    final AudioItem item;

    ShowTrackInfoListener(final Audio193269 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata2 m) {
        activity.showTrackInfo(item, m);
    }

    @Override
    public final void onError(final String path, final int code) {
            if ((code == -3) || (code == -1)) {
                activity.lastBad7Html = path;
            }
    }
}
