/*
 * Runnable that fills the activity's track info from the AudioItem alone, leaving artist, album,
 * year and shoutcast empty. It then removes dialog 3, shows dialog 2 and logs an analytics event
 * marked as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio193269 activity;
    final AudioItem item;

    ShowTrackInfoErrorTask(final Audio193269 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio193269.access$4900(activity);
        Audio193269.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio193269.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
