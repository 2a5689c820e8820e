package com.solsarix.bible.luther;

final class Audio193330$18 implements Runnable {

	Audio193330$18(Audio193330 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's name and description.
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.prepareTrackInfoDialog();

		audio.trackName = item.name;
		// Cleared so that no metadata from an earlier track remains.
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.getMediaMetadata();

		audio.trackInfoShown = true;
		audio.showDialog(2);

		// The label separates this error path from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio193330 audio;
	final AudioItem item;
}
