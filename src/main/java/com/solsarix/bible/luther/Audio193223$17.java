/*
 * Fills the activity's track-info fields from loaded metadata and the captured item, then opens
 * dialog 2 with showingTrackInfo set.
 */
package com.solsarix.bible.luther;

final class Audio193223$17 implements MetadataCallback {

        final Audio193223 activity;
        final AudioItem item;

        @Override
        public final void onMetadataLoaded(TrackMetadata trackmetadata)
        {
            activity.removeDialog(3);
            Audio193223.access$4900(activity);
            activity.trackInfoTitle = item.title;
            // Null metadata still shows the dialog, with blank artist, album and year alongside
            // the item's own title and description.
            if(trackmetadata != null)
            {
                activity.trackInfoArtist = trackmetadata.artist;
                activity.trackInfoAlbum = trackmetadata.album;
                activity.trackInfoYear = trackmetadata.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio193223.access$4700(activity);
            activity.showingTrackInfo = true;
            Audio193223.access$5100(activity);
            // showDialog(2) comes only after every field is set, and the analytics label marks
            // this as the metadata path.
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        Audio193223$17(Audio193223 audio193223, AudioItem audioitem)
        {
            activity = audio193223;
            item = audioitem;
        }
    }
