/*
 * Forwards media track details for an item to its Audio193313 owner for display, and on a
 * missing-page or bad-page error keeps the HTML in the owner's errorHtml.
 */
package com.solsarix.bible.luther;

final class Audio193313$16 implements MediaCallbacks.Listener {
    final Audio193313 owner;
    final AudioItem item;
    
    @Override
    public final void onTrackDetails(TrackDetails metadata) {
       owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
       // Other error statuses are ignored.
       if ((status == StreamInfoTask.ERROR_NO_PAGE) || (status == StreamInfoTask.ERROR_BAD_PAGE))  {
          owner.errorHtml = html;
       }
    }

    Audio193313$16(Audio193313 owner, AudioItem item) {
       super();
       this.owner = owner;
       this.item = item;
    }
 }
