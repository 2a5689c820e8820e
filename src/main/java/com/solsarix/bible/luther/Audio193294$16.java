/*
 * Listener tied to one AudioItem: it passes received metadata, together with that track, to the
 * activity's showTrackInfo, and remembers the URL of some failed requests.
 */
package com.solsarix.bible.luther;

final class Audio193294$16
implements MediaCallbacks.Listener {
    final AudioItem currentTrack;
    final Audio193294 activity;

    Audio193294$16(Audio193294 audio, AudioItem audioItem) {
        this.activity = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 trackInfo) {
        this.activity.showTrackInfo(this.currentTrack, trackInfo);
    }

    @Override
    public final void onError(String url, int httpStatusCode) {
        // Only codes -3 and -1 record the URL; other codes are ignored.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
