/*
 * Background IntentService that loads, expands and saves a playlist on its worker thread, with the
 * intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus through
 * setStatus, which keeps it both in a field and in private shared preferences, so the static
 * helpers such as readStatus can query progress from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The current playlist lives in a
 * static field, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND left there. Cancel
 * requests are caught in onStartCommand, and onDestroy also cancels unfinished work.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193333_PlaylistManager extends IntentService
{
// Actions
private static final String
ACTION_PREFIX = "com.solsarix.bible.luther.Audio193333.PlaylistManager.";
private static final String
ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
private static final String
ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
private static final String
ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
private static final String
ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
// Extras use a shorter prefix than actions and broadcasts
private static final String
EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";
/**
 * Broadcast actions start with the same prefix that getActionPrefix returns, so a receiver can
 * recognise all of them by that prefix.
 */
private static final String
BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
private static final String
ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
private static final String
ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
private static final String
ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
private static final String
ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
private static final String
ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
private static final String
EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
private static final String
EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
private static final String
EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
private static final String
EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
private static final String
EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
private static final String
EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
private static final String
EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
private static final String
EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
private static final String
EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
// Shared preferences
private static final String
PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
/**
 * The preferences file name is the action prefix without its trailing dot, and PREF_STATUS stores
 * the enum name of the latest status.
 */
private static final String PREF_STATUS = "STATUS";
/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker. The same field holds the loader for both loading and saving.
 */
private volatile Playlist.PlaylistLoader playlistFile;
private volatile Playlist.PlaylistBuilder expander;
/**
 * The last status set, which is read back into the NOT_LOADED and error broadcasts.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set only by a cancel and never cleared, so any later LOAD or EXPAND handled by the same instance
 * ends as cancelled.
 */
private volatile boolean cancelled;
private LocalBroadcastManager broadcastManager;
/**
 * Static, so the playlist outlives a single intent and is shared with callers of
 * getLoadedPlaylist.
 */
private static Playlist loadedPlaylist;

public Audio193333_PlaylistManager()
{
super("Audio193333_PlaylistManager");
}

public static String getActionPrefix()
{
return ACTION_PREFIX;
}

/**
 * Sets a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default used
 * when the extra is absent.
 */
static Intent createLoadIntent(Context ctx, String filename)
{
Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio193333_PlaylistManager.class);
intent.putExtra(EXTRA_FILENAME, filename);
intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
return intent;
}

/**
 * Returns null on cancel, failure, staleness or a missing file. Example: with maxAge 86,400,000 ms
 * and a timestamp 90,000,000 ms before now, the age exceeds maxAge, so the status becomes STALE. A
 * timestamp in the future gives a negative age and is also stale.
 */
private Playlist loadPlaylist(String filename, long maxAge)
{
playlistFile = new Playlist.PlaylistLoader();
if (playlistFile == null)
return null;
try
{
// Read before load() so that the time spent loading does not count toward the file's age.
long now = System.currentTimeMillis();
playlistFile.load(this, filename);
// On cancel the status is left as the caller set it; on failure it becomes ERROR_LOADING.
if (playlistFile.isCancelled()
 || playlistFile.hasFailed())
{
if (playlistFile.hasFailed())
setStatus(PlaylistStatus.ERROR_LOADING);
return null;
}
long age = now - playlistFile.timestamp;
if (maxAge > 0
 && (age < 0 || age > maxAge))
{
setStatus(PlaylistStatus.STALE);
return null;
}
Playlist playlist = playlistFile.getPlaylist(this);
setStatus(PlaylistStatus.FRESH);
// AudioService is told about the playlist before the caller sends its LOADED broadcast.
AudioService.onPlaylistLoaded(playlist);
return playlist;
}
catch (FileNotFoundException x)
{
// A missing file reports NOT_FOUND instead of ERROR_LOADING. This catch must come before
// IOException because FileNotFoundException is a subclass of it.
setStatus(PlaylistStatus.NOT_FOUND);
}
catch (IOException x)
{
x.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}
return null;
}

/**
 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
 * stored text is not a PlaylistStatus name.
 */
static PlaylistStatus readStatus(ContextWrapper ctx)
{
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
if (prefs != null
 && prefs.contains(PREF_STATUS))
{
status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
}
return status;
}

static boolean isExpanding(ContextWrapper ctx)
{
PlaylistStatus status = readStatus(ctx);
return (status == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper ctx)
{
PlaylistStatus status = readStatus(ctx);
return (status == PlaylistStatus.LOADING
 || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper ctx)
{
PlaylistStatus status = readStatus(ctx);
return (status == PlaylistStatus.SAVING
 || status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate()
{
super.onCreate();
// Created here so it exists before any intent reaches onHandleIntent.
broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
// The loader is cancelled by setting its state directly. This is skipped while SAVING so that a
// write in progress is left to finish.
if (status != PlaylistStatus.SAVING
 && playlistFile != null
 && (playlistFile.isPending()
  || playlistFile.isRunning()))
{
playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
if (expander != null
 && (expander.isPending()
  || expander.isRunning()))
{
expander.cancel();
}
super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
if (intent == null)
return;
String action = intent.getAction();
if (ACTION_LOAD.equals(action))
{
// LOADING is persisted before the filename is checked, so isLoadingOrExpanding already reports
// true at this point.
setStatus(PlaylistStatus.LOADING);
String filename = intent.getStringExtra(EXTRA_FILENAME);
// Defaults to one day
long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
 DateUtils.DAY_IN_MILLIS);
if (filename == null
 || "".equals(filename))
{
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
return;
}
Playlist playlist = loadPlaylist(filename, maxAgeMS);
// Checked after loading because a cancel can arrive through onStartCommand while load() runs. A
// builder cancelled earlier in this instance also counts.
if (cancelled
 || (playlistFile != null
  && playlistFile.isCancelled())
 || (expander != null
  && expander.isCancelled()))
{
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
return;
}
if (playlist != null)
{
if (playlist != null)
{
Intent bcastIntent = new Intent();
bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The playlist is stored before the broadcast, so a receiver can fetch it with getLoadedPlaylist.
setLoadedPlaylist(playlist);
bcastIntent.putExtra(EXTRA_FILENAME, filename);
bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
broadcastManager.sendBroadcast(bcastIntent);
}
}
else
{
Intent bcastIntent = new Intent();
bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
bcastIntent.putExtra(EXTRA_STATUS, status.name());
bcastIntent.putExtra(EXTRA_FILENAME, filename);
broadcastManager.sendBroadcast(bcastIntent);
}
}
else // ACTION_EXPAND
if (ACTION_EXPAND.equals(action))
{
setStatus(PlaylistStatus.EXPANDING);
// Expanding needs a playlist left by an earlier LOAD or EXPAND.
Playlist playlist = getLoadedPlaylist();
if (playlist == null)
{
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
return;
}
String playlistId = playlist.id;
// All four array ids must be supplied. The default 0 is not a valid resource id, and
// getStringArray throws Resources.NotFoundException for it.
int filesResId
= intent.getIntExtra(
 EXTRA_FILES_RES_ID,
 0);
int titlesResId
= intent.getIntExtra(
 EXTRA_TITLES_RES_ID,
 0);
int descriptionsResId
= intent.getIntExtra(
 EXTRA_DESCRIPTIONS_RES_ID,
 0);
int trackTypesTypesResId
= intent.getIntExtra(
 EXTRA_TRACK_TYPES_RES_ID,
 0);
// The same filename extra used for loading serves as the save target here.
String saveFilename
= intent.getStringExtra(EXTRA_FILENAME);
// An empty or missing filename disables saving.
boolean saveAfterExpanding = (saveFilename != null && !"".equals(saveFilename)
 && intent.getBooleanExtra(
  EXTRA_SAVE_AFTER_EXPANDING, false));
Playlist expandedPlaylist = null;
if (cancelled)
{
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlist.id);
return;
}
else
if (playlist != null)
{
Resources res = getResources();
if (res != null)
{
// Kept in the field so that onStartCommand and onDestroy can cancel it while addTracks runs.
expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
if (expander != null)
{
String[] filenames = res.getStringArray(filesResId);
String[] titles = res.getStringArray(titlesResId);
String[] trackTypes = res.getStringArray(trackTypesTypesResId);
String[] descriptions = res.getStringArray(descriptionsResId);
// The arrays are passed as filenames, titles, descriptions, trackTypes, which differs from the
// order in which they were read.
expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
 trackTypes).build();
}
}
}
// Checked after expanding because a cancel from onStartCommand can arrive during addTracks().
if (expander != null
 && expander.isCancelled())
{
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
return;
}
if (expandedPlaylist != null)
{
setStatus(PlaylistStatus.EXPANDED);
AudioService.onPlaylistExpanded(expandedPlaylist);
if (expandedPlaylist != null)
{
Intent bcastIntent = new Intent();
bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The expanded playlist replaces the static one before the broadcast, so later SAVE intents write
// the expanded version.
setLoadedPlaylist(expandedPlaylist);
bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
broadcastManager.sendBroadcast(bcastIntent);
}
// Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
if (saveAfterExpanding)
savePlaylist(expandedPlaylist, saveFilename);
}
else
{
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, playlistId);
}
}
else // ACTION_SAVE
if (ACTION_SAVE.equals(action))
{
setStatus(PlaylistStatus.SAVING);
// Saves whatever playlist is currently stored. If none is stored, savePlaylist reports
// ERROR_SAVING.
Playlist playlist = getLoadedPlaylist();
String filename = intent.getStringExtra(EXTRA_FILENAME);
savePlaylist(playlist, filename);
}
else // ACTION_CANCEL
if (ACTION_CANCEL.equals(action))
{
// Cancelling is handled in onStartCommand
}
}

/**
 * Wraps the playlist in a loader held in playlistFile. Because the status is SAVING, onDestroy
 * leaves that loader uncancelled.
 */
private void savePlaylist(Playlist playlist, String filename)
{
if (playlist == null
 || filename == null
 || "".equals(filename))
{
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
return;
}
// Set again because the EXPAND path arrives here with the status still EXPANDED.
setStatus(PlaylistStatus.SAVING);
playlistFile = new Playlist.PlaylistLoader(playlist);
if (playlistFile == null)
return;
try
{
playlistFile.save(this, filename);
setStatus(PlaylistStatus.SAVED);
broadcastPlaylistSaved(filename);
}
catch (IOException x)
{
x.printStackTrace();
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}
}

/**
 * Updates the field and preferences together. commit() writes synchronously, so readStatus in
 * other components sees the new value once this returns.
 */
private void setStatus(PlaylistStatus status)
{
this.status = status;
savePlaylistManagerStatus(PREF_STATUS, status);
}

private void savePlaylistManagerStatus(String key, PlaylistStatus value)
{
SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
if (prefs == null)
return;
SharedPreferences.Editor prefsEditor = prefs.edit();
if (prefsEditor == null)
return;
prefsEditor.putString(key, value.name());
prefsEditor.commit();
}

private void broadcastPlaylistSaved(String filename)
{
Intent intent = new Intent();
intent.setAction(ACTION_PLAYLIST_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME, filename);
broadcastManager.sendBroadcast(intent);
}

/**
 * Always carries the current status name, and adds the filename and playlist id only when they are
 * non-null.
 */
private void broadcastError(String filename, String playlistId)
{
Intent intent = new Intent();
intent.setAction(ACTION_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_STATUS, status.name());
if (filename != null)
intent.putExtra(EXTRA_FILENAME, filename);
if (playlistId != null)
intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
broadcastManager.sendBroadcast(intent);
}

/**
 * onHandleIntent processes intents one at a time, so a queued cancel would only be seen after the
 * current work ended. Handling it here instead flags the flag, loader and builder immediately on
 * the calling thread.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
if (intent != null
 && ACTION_CANCEL.equals(intent.getAction()))
{
this.cancelled = true;
if (playlistFile != null)
playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
if (expander != null)
expander.cancel();
stopSelf();
}
return super.onStartCommand(intent, flags, startId);
}

static Playlist getLoadedPlaylist()
{
return loadedPlaylist;
}

static void setLoadedPlaylist(Playlist playlist)
{
Audio193333_PlaylistManager.loadedPlaylist = playlist;
}
}
