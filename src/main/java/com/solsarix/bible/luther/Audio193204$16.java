/*
 * Passes a fetched metadata result for one audio item, together with that item, to the owner's
 * showTrackInfo. On error, only codes -1 and -3 keep the returned HTML in owner.lastBadHtml; all
 * other codes are ignored.
 */
package com.solsarix.bible.luther;

// Inner class for showing the current track's metadata
final class Audio193204$16 implements TrackMetadataFetcher.Listener {
    final Audio193204 owner;
    final AudioItem item;

    Audio193204$16(final Audio193204 audio193204, final AudioItem audioItem) {
        owner = audio193204;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata2 trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = badHtml;
                break;

            default:
                return;
        }
    }
}
