package com.solsarix.bible.luther;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist. Its uri is a file name under assets/&lt;Playlist.folder&gt;/ for an asset, or
 * a URL. Items travel in intents and saved state as Parcelables.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track. R.array.AudioN_track_types holds these names in lower case, parallel to
	 * AudioN_track_files: "asset" (a file under assets/&lt;Playlist.folder&gt;/), "file" (a remote audio
	 * file URL that can be downloaded and cached), "stream" (a live stream URL) and "podcast" (a
	 * podcast RSS feed URL, which the playlist manager expands into one "file" track per episode).
	 */
	public enum Type {
		ASSET,
		FILE,
		STREAM,
		PODCAST;

		/**
		 * A live stream has no end, so it is never downloaded, and its track info comes from the
		 * stream's status page.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a name of R.array.AudioN_track_types; throws IllegalArgumentException for any other
		 * text.
		 */
		static Type fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem() {
	}

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder for "no current item"; it is the same as no track of any playlist.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/** A file bundled under assets/&lt;Playlist.folder&gt;/. */
	public boolean isAsset() {
		return this.type == Type.ASSET;
	}

	/** A remote audio file, which the cache service may download. */
	public boolean isDownloadable() {
		return this.type == Type.FILE;
	}

	/**
	 * True when the uri is a web address (a remote file or a stream), which share texts append; an
	 * asset's file name means nothing outside the app.
	 */
	public boolean hasShareableUrl() {
		return this.uri != null && (this.uri.regionMatches(true, 0, "http://", 0, 7)
				|| this.uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * True when other is the same track: the same kind, location and title. A reloaded playlist holds
	 * new objects for the same tracks, which this still matches.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && this.uri != null && this.type == other.type
				&& TextUtils.equals(this.uri, other.uri) && TextUtils.equals(this.title, other.title);
	}

	/**
	 * isSameAs for items that may be null; no item is the same as nothing.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.type != null ? this.type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = (type != null ? Type.valueOf(type) : null);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
