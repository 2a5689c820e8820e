package com.solsarix.bible.luther;

final class Audio193216$16 implements StreamInfoTask.Listener {
	
	Audio193216$16(Audio193216 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	final Audio193216 activity;
	final AudioItem track;
	
	@Override
	public final void onStreamInfo(TrackMetadata2 metadata) {
        Audio193216.access$3100(activity, track, metadata);
	}

	@Override
	public final void onError(String reason, int errorCode) {
		// Only codes -3 and -1 store the reason in lastErrorHtml. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastErrorHtml = reason;
		}
	}
}
