package com.solsarix.bible.luther;

final class TrackInfoListener implements StreamMetadataReader.Listener {

    final AudioItem track;
    final Audio193199 activity;

    TrackInfoListener(final Audio193199 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        Audio193199.showTrackInfo(activity, track, metadata);
    }

    @Override
    public final void onError(final String message, final int what) {
        // Only codes -3 and -1 keep the message, stored on the activity. Other error codes are
        // ignored.
        if (what == -3 || what == -1) {
            activity.lastBadHtml = message;
        }
    }
}
