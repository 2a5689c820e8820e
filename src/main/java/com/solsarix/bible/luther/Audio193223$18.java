/*
 * Opens the track-info dialog for the captured item without metadata, taking only the title and
 * description from the item and blanking the other fields.
 */
package com.solsarix.bible.luther;

final class Audio193223$18 implements Runnable {

        final Audio193223 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audio193223.access$4900(activity);
            Audio193223.access$5100(activity);
            activity.trackInfoTitle = item.title;
            // Blanking these fields keeps values from an earlier track out of the dialog; the
            // event label records the AssetFileDescriptor error path.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio193223.access$4700(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Audio193223$18(Audio193223 audio193223, AudioItem audioitem)
        {
            activity = audio193223;
            item = audioitem;
        }
    }
