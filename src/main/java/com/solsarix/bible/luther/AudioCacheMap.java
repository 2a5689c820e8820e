package com.solsarix.bible.luther;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The items of one cache file, by URI, with where each one's file is stored. It holds at most
 * capacity items: the one used least recently goes first, and its file with it. Every method is
 * synchronized, because the service, the screens' background tasks and the loader, saver and
 * updater services reach the same map from different threads.
 */
public class AudioCacheMap {

	/**
	 * Told when the map has removed an item's file: whether it is gone, and its path.
	 */
	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Written first in a cache file, so that a file of another layout is refused. */
	private static final int FILE_VERSION = 1;

	volatile PendingTask.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				boolean full = size() > AudioCacheMap.this.capacity;
				if (full) {
					AudioCacheMap.this.deleteFile(eldest.getValue());
				}
				return full;
			}
		};
	}

	/**
	 * Copies the other map's items into this one; an item of the other map replaces this map's.
	 */
	public void merge(AudioCacheMap other) {
		List<CacheItem> copies = other.copyItems();
		synchronized (this) {
			for (CacheItem item : copies) {
				this.items.put(item.key, item);
			}
		}
	}

	public synchronized void setItemProgress(String key, int progress) {
		CacheItem item = getOrCreate(key);
		boolean changed = item.progress != progress;
		item.progress = progress;
		notifyChange(item, changed);
	}

	public synchronized void setItemProgressAndState(String key, int progress, CacheItem.CacheState state) {
		CacheItem item = getOrCreate(key);
		boolean changed = item.progress != progress || item.state != state;
		item.progress = progress;
		item.state = state;
		notifyChange(item, changed);
	}

	public synchronized void setItemState(String key, CacheItem.CacheState state) {
		CacheItem item = getOrCreate(key);
		boolean changed = item.state != state;
		item.state = state;
		notifyChange(item, changed);
	}

	public synchronized void setItemDownloaded(String key, boolean downloaded) {
		CacheItem item = getOrCreate(key);
		boolean changed = item.downloaded != downloaded;
		item.downloaded = downloaded;
		notifyChange(item, changed);
	}

	public synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * A copy of the item, or an empty item when the key is unknown.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.copy() : CacheItem.createEmpty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Whether the item's file has been downloaded.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * The folder of the downloaded files: the app's own folder on the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solsarix.bible.luther/files/audio").getPath();
	}

	/**
	 * A path in getDirectory() for the URI's file: its last path segment, made unique by the
	 * URI's hash, since lists often name their files alike in different folders.
	 */
	public String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		name = String.format(Locale.US, "%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
		return new File(getDirectory(), name).getPath();
	}

	public synchronized void setPath(String key, String path) {
		getOrCreate(key).fileName = path;
	}

	/**
	 * The full path of a known item's file, given its key; or of a file name (such as an item's
	 * fileName), taken as it is when absolute and as a name in getDirectory() when not.
	 */
	public synchronized String getPath(String keyOrFileName) {
		CacheItem item = this.items.get(keyOrFileName);
		return resolve(item != null ? item.fileName : keyOrFileName);
	}

	private String resolve(String name) {
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
	}

	/**
	 * Where the item's file is written while it downloads (see NetworkUtils.writeToFile).
	 */
	public String getTempPath(String key) {
		String path = getPath(key);
		return path.length() > 0 ? path + NetworkUtils.TEMP_SUFFIX : "";
	}

	/**
	 * Writes every item, least recently used first, so that reading keeps the order.
	 */
	public void writeTo(OutputStream stream) throws IOException {
		List<CacheItem> copies = copyItems();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FILE_VERSION);
		out.writeInt(copies.size());
		for (CacheItem item : copies) {
			out.writeUTF(item.key);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeInt(item.progress);
		}
		out.flush();
	}

	/**
	 * Adds the items that writeTo wrote; the listeners are not told.
	 */
	public void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version.");
		}
		int count = in.readInt();
		List<CacheItem> read = new ArrayList<>();
		for (int i = 0; i < count; ++i) {
			CacheItem item = new CacheItem();
			item.key = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state.", e);
			}
			item.downloaded = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			read.add(item);
		}
		synchronized (this) {
			for (CacheItem item : read) {
				this.items.put(item.key, item);
			}
		}
	}

	private synchronized List<CacheItem> copyItems() {
		List<CacheItem> copies = new ArrayList<>(this.items.size());
		for (CacheItem item : this.items.values()) {
			copies.add(item.copy());
		}
		return copies;
	}

	private CacheItem getOrCreate(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			this.items.put(key, item);
		}
		return item;
	}

	private void notifyChange(CacheItem item, boolean changed) {
		PendingTask.StatusListener listener = this.statusListener;
		if (changed && listener != null) {
			listener.setItemState(item.key, item.state);
		}
	}

	/**
	 * Removes the file of an item that leaves the map, if it has one, and tells the delete listener.
	 */
	private void deleteFile(CacheItem item) {
		String path = resolve(item.fileName);
		File file = new File(path);
		if (path.length() > 0 && file.exists()) {
			boolean deleted = file.delete();
			DeleteListener listener = this.deleteListener;
			if (listener != null) {
				listener.onDelete(item.key, path, deleted);
			}
		}
	}
}
