package com.solsarix.bible.luther;

/**
 * A fallback that shows the track-info dialog for one item using only its title and description.
 * Artist, album, year and shoutcast are left empty, and the analytics event is labelled as an
 * AssetFileDescriptor error.
 */
final class Audio193286$18 implements Runnable {
    final Audio193286 activity;
    final AudioItem item;

    Audio193286$18(Audio193286 audio193286, AudioItem audioitem) {
        activity = audio193286;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Unlike the metadata callback, this prepares the dialog before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
