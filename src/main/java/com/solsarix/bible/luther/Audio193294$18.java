/*
 * Shows track info in dialog 2 without metadata, using only the track's title and description and
 * blanking artist, album, year and shoutcast. The analytics event gets an AssetFileDescriptor
 * error label.
 */
package com.solsarix.bible.luther;

final class Audio193294$18
implements Runnable {
    final AudioItem currentTrack;
    final Audio193294 activity;

    Audio193294$18(Audio193294 audio, AudioItem audioItem) {
        this.activity = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio193294.access$4900(this.activity);
        Audio193294.access$5100(this.activity);
        this.activity.trackInfoTitle = this.currentTrack.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentTrack.description;
        Audio193294.access$4700(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
