/*
 * On loaded metadata, removes dialog 3, fills the owner's track fields and opens dialog 2, then
 * records an analytics event. Title and description always come from the audio item. A null
 * metadata result leaves artist, album and year empty, and the owner's helper calls run in a fixed
 * order around the field updates.
 */
package com.solsarix.bible.luther;

// Inner class for showing the current track's metadata
final class Audio193204$17 implements MetadataCallback {
    final Audio193204 owner;
    final AudioItem item;

    Audio193204$17(final Audio193204 audio193204, final AudioItem audioItem) {
        owner = audio193204;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio193204.access$4900(owner);
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio193204.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio193204.access$5100(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
