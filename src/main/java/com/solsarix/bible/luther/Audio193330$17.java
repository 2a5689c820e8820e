package com.solsarix.bible.luther;

final class Audio193330$17
	implements MetadataCallback {
	final Audio193330 audio;
	final AudioItem item;

	Audio193330$17( Audio193330 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio
			.removeDialog(3);
		audio.finishTrackInfoRequest();

		audio
			.trackName = item.name;

		// Without metadata, the fields are cleared so that no values from an earlier track appear.
		if (metadata != null) {

			audio
				.trackTitle = metadata.title;
			audio
				.trackArtist = metadata.artist;
			audio
				.trackAlbum = metadata.album;

		}
		else {

			audio
				.trackTitle = "";
			audio
				.trackArtist = "";
			audio
				.trackAlbum = "";
		}

		audio
			.trackComment = "";
		audio
			.trackDescription = item.description;
		audio
			.getMediaMetadata();

		audio
			.trackInfoShown = true;
		// Runs after the fields and getMediaMetadata are set.
		audio.prepareTrackInfoDialog();
		audio.showDialog( 2);

		// The label marks the path where metadata was obtained.
		Analytics
			.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
