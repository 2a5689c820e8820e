package com.solsarix.bible.luther;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the repeat and shuffle modes and the play
 * order. A screen builds its list with a PlaylistBuilder from its four parallel resource arrays
 * (R.array.AudioN_track_files, _track_titles, _track_descriptions, _track_types; the type names
 * are those of AudioItem.Type). A list with a podcast track is expandable: the screen's playlist
 * manager builds it on its worker thread, reading each feed from the network, saves it as
 * "AudioN_playlist.json" and loads that copy again while it is at most a day old. A new list has
 * its first track current (-1 when it is empty).
 */
public class Playlist {
	/** What happens at the end of the list or of a track. */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Play order: row order, or a random order made by shuffle(). */
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * When a list is expanded. AUTOMATIC: the playlist manager expands it again whenever its saved
	 * copy is missing or older than a day.
	 */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why next() is called. */
	public enum AdvanceReason {
		/** The listener asked for the next track: it moves on in every repeat mode. */
		MANUAL,
		/** The current track played to its end: ONE_TRACK stays on it. */
		COMPLETED
	}

	/** Identity of the list: the class name of the screen that shows it. */
	public String id;
	/** The key "AudioN/playlist_k". */
	public String name;
	/** Asset sub-folder: an asset track is the file assets/&lt;folder&gt;/&lt;uri&gt;. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's state as last handed over with this list; the rows show it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** Row indexes in shuffled play order; made by shuffle(), or on first use in SHUFFLE mode. */
	private int[] shuffleOrder;

	private Playlist(String id, String name, String folder, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items;
		this.currentIndex = (items.isEmpty() ? -1 : 0);
	}

	/**
	 * Kept for the screens, which call it before comparing their list with the service's; there is
	 * nothing to prepare.
	 */
	public static void prepare() {
	}

	/**
	 * True when the four resource arrays hold a podcast track (a feed to expand), so that the list
	 * comes from the playlist manager rather than straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);

		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	/** Track index in row order; null for an invalid index. */
	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? this.items.get(index) : null);
	}

	/** The uri of track index; null for an invalid index. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	/** The current track's index, -1 for none. */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == this.currentIndex;
	}

	/** The first track that is the same as item, -1 if none. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The first track with this uri, -1 if none. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).uri != null && this.items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order for SHUFFLE mode. The current track comes first, so every other
	 * track plays once before the order starts again. Row order is unchanged.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.items.size(); i++) {
			if (i != this.currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, new Random());
		if (isValidIndex(this.currentIndex)) {
			order.add(0, this.currentIndex);
		}

		this.shuffleOrder = new int[order.size()];
		for (int i = 0; i < this.shuffleOrder.length; i++) {
			this.shuffleOrder[i] = order.get(i);
		}
	}

	/**
	 * Moves to the next track in play order. At the last one, ALL_TRACKS starts the order again and
	 * the other modes stay. After a COMPLETED track, ONE_TRACK stays on it.
	 *
	 * @return false when there is no track to play now: an empty list, or the end of the list in OFF
	 *         and (for MANUAL) ONE_TRACK mode
	 */
	public boolean next(AdvanceReason reason) {
		if (this.items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(this.currentIndex)) {
			return true;
		}

		int[] order = getPlayOrder();
		int position = positionOf(order, this.currentIndex) + 1;
		if (position == order.length) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		this.currentIndex = order[position];
		return true;
	}

	/**
	 * Moves back one track in play order. At the first one, ALL_TRACKS goes to the last and the
	 * other modes stay.
	 *
	 * @return false when it stayed
	 */
	public boolean previous() {
		if (this.items.isEmpty()) {
			return false;
		}

		int[] order = getPlayOrder();
		int position = positionOf(order, this.currentIndex);
		if (position > 0) {
			position--;
		} else if (position == 0) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.length - 1;
		} else {
			// No current track: the first one
			position = 0;
		}
		this.currentIndex = order[position];
		return true;
	}

	/** True when other is this list: the same id (the screen's). */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && this.id != null && this.id.equals(other.id);
	}

	/** True when other is this very instance. */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * True when other is this instance, or has the same tracks in the same play order, so that a
	 * shuffle of one need not be repeated on the other.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!this.items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}

		int[] order = getPlayOrder();
		int[] otherOrder = other.getPlayOrder();
		for (int i = 0; i < order.length; i++) {
			if (order[i] != otherOrder[i]) {
				return false;
			}
		}
		return true;
	}

	/** Row indexes in play order. */
	private int[] getPlayOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			if (this.shuffleOrder == null || this.shuffleOrder.length != this.items.size()) {
				shuffle();
			}
			return this.shuffleOrder;
		}

		int[] order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/** Where index stands in order; -1 when it is not there (no current track). */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a Playlist. A screen uses PlaylistBuilder(Context) and addTracks with its resource
	 * arrays; the playlist manager uses PlaylistBuilder(id, name) and addTracks with the arrays'
	 * contents, which reads each podcast feed from the network and can be cancelled from another
	 * thread.
	 */
	public static class PlaylistBuilder {
		/** Becomes Playlist.id. */
		public String id;
		/** Becomes Playlist.name. */
		public String name;
		/** Becomes Playlist.folder; when left null, the list's name is its folder. */
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/** PENDING until addTracks(String[]...) or build() starts, then RUNNING, then FINISHED. */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/** The feed being read, so that cancel() can break off a slow read. */
		private volatile HttpURLConnection connection;

		/** For a screen: the id is the screen's class name. */
		public PlaylistBuilder(Context context) {
			this.id = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four parallel resource arrays as they are (no feed is read).
		 */
		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);

			for (int i = 0; i < files.length; i++) {
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays; a podcast track is replaced by its feed's
		 * episodes. Runs on a worker thread. A feed that cannot be read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (this.state == PlaylistLoader.LoaderState.PENDING) {
				this.state = PlaylistLoader.LoaderState.RUNNING;
			}

			for (int i = 0; i < files.length && isRunning(); i++) {
				AudioItem.Type type = AudioItem.Type.fromName(types[i]);
				if (type == AudioItem.Type.PODCAST) {
					addEpisodes(files[i]);
				} else {
					this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/**
		 * The playlist, with its first track current; null when a feed could not be read.
		 */
		public Playlist build() {
			if (this.state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
				this.state = PlaylistLoader.LoaderState.FINISHED;
			}

			Playlist playlist = new Playlist(this.id, this.name, (this.folder != null ? this.folder : this.name),
					new ArrayList<>(this.items));
			playlist.repeatMode = this.repeatMode;
			playlist.shuffleMode = this.shuffleMode;
			return playlist;
		}

		/** Stops a running addTracks; may be called from any thread. */
		public void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection connection = this.connection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}

		/**
		 * Reads the RSS feed at feedUrl and adds one "file" track per item with an enclosure: the
		 * item's title and description, its author (or the channel's) as artist, the channel title as
		 * album and the year of its pubDate.
		 */
		private void addEpisodes(String feedUrl) {
			try {
				HttpURLConnection connection = NetworkUtils.openConnection(feedUrl, null, null, 30000, 30000);
				this.connection = connection;
				try {
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
					}
					InputStream in = connection.getInputStream();
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(in, null);
					parseFeed(parser);
				} finally {
					connection.disconnect();
					this.connection = null;
				}
			} catch (IOException | XmlPullParserException e) {
				if (!isCancelled()) {
					e.printStackTrace();
					this.state = PlaylistLoader.LoaderState.FAILED;
				}
			}
		}

		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			String album = null;
			String channelArtist = null;
			AudioItem episode = null;

			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
					} else if ("enclosure".equals(tag) && episode != null) {
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ("itunes:author".equals(tag)) {
						String author = parser.nextText().trim();
						if (episode != null) {
							episode.artist = author;
						} else {
							channelArtist = author;
						}
					} else if ("title".equals(tag)) {
						String title = parser.nextText().trim();
						if (episode != null) {
							episode.title = title;
						} else if (album == null) {
							album = title;
						}
					} else if ("description".equals(tag) && episode != null) {
						episode.description = parser.nextText().trim();
					} else if ("pubDate".equals(tag) && episode != null) {
						for (String part : parser.nextText().split(" ")) {
							if (part.matches("\\d{4}")) {
								episode.year = part;
							}
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
					if (episode.uri != null) {
						episode.album = album;
						if (episode.artist == null) {
							episode.artist = channelArtist;
						}
						this.items.add(episode);
					}
					episode = null;
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist file: a JSON object in the app's private files, holding id, name,
	 * folder, the save time (timestamp) and the tracks in row order with uri, type, title,
	 * description, artist, album and year. Modes, current track and player state are not stored: the
	 * screen sets them from its own preferences and from the service.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/** Another thread may set CANCELLED while a load runs. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved data were written, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;

		/** For loading. */
		public PlaylistLoader() {
			this(null);
		}

		/** For saving playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file fileName. A file that is not a playlist leaves the state FAILED
		 * without an exception.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read
		 */
		public void load(Context context, String fileName) throws IOException {
			if (this.state == LoaderState.PENDING) {
				this.state = LoaderState.RUNNING;
			}

			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
			try {
				char[] buffer = new char[8192];
				for (int n = reader.read(buffer); n != -1 && !isCancelled(); n = reader.read(buffer)) {
					text.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			if (isCancelled()) {
				return;
			}

			try {
				JSONObject json = new JSONObject(text.toString());
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				this.loaded = new Playlist(json.getString("id"), json.optString("name", null),
						json.optString("folder", null), items);
				this.timestamp = json.getLong("timestamp");
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				this.state = LoaderState.FAILED;
				return;
			}
			if (!isCancelled()) {
				this.state = LoaderState.FINISHED;
			}
		}

		/** The playlist that load() read, with its first track current. */
		public Playlist getPlaylist(Context context) {
			return this.loaded;
		}

		/**
		 * Writes the playlist given to the constructor to the file fileName, stamped with the time
		 * now.
		 */
		public void save(Context context, String fileName) throws IOException {
			this.state = LoaderState.RUNNING;
			this.timestamp = System.currentTimeMillis();

			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : this.playlist.items) {
					tracks.put(new JSONObject()
							.put("uri", item.uri)
							.put("type", item.type.name())
							.put("title", item.title)
							.put("description", item.description)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				text = new JSONObject()
						.put("id", this.playlist.id)
						.put("name", this.playlist.name)
						.put("folder", this.playlist.folder)
						.put("timestamp", this.timestamp)
						.put("tracks", tracks)
						.toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}

			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} catch (IOException e) {
				this.state = LoaderState.FAILED;
				throw e;
			} finally {
				out.close();
			}
			this.state = LoaderState.FINISHED;
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		/** True when the last load or save failed without an exception. */
		public boolean hasFailed() {
			return this.state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}
	}
}
