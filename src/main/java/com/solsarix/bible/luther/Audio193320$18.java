/*
 * Shows the track info dialog for one item using only its title and description, blanking every
 * other field, and logs the event under an error label distinct from the metadata path.
 */
package com.solsarix.bible.luther;

final class Audio193320$18 implements Runnable {
	Audio193320$18(Audio193320 audio, AudioItem item) {
		this.audio=audio;
		this.item=item;
	}

	final Audio193320 audio;
	final AudioItem item;

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.showTrackInfoMenuInPreferences();
        // Here the preferences view is refreshed before the fields are filled, unlike in the
        // metadata callback.
        audio.updatePreferencesView();
        audio.trackInfoTitle=item.title;
        audio.trackInfoArtist="";
        audio.trackInfoAlbum="";
        audio.trackInfoYear="";
        audio.trackInfoShoutcast="";
        audio.trackInfoDescription=item.description;
        audio.generateTrackInfoTemplate();
        audio.showingTrackInfo=true;
        audio.showDialog(2);
        Analytics.sendEvent(
            "Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)");
	}
}
