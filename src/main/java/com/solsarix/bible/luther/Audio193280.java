/*
 * Shows a playlist of audio tracks with play, pause, previous and next buttons, a seek bar,
 * shuffle and repeat toggles, and a per-track context menu for track info, sharing, setting a
 * ringtone, notification or alarm sound, and caching. onStart binds AudioService and
 * AudioCacheService and registers local receivers for player, ringtone-service and
 * playlist-manager broadcasts, and onStop undoes all of it. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Audio193280_PlaylistManager, whose
 * broadcasts replace the playlist field and hand it to the audio service through syncWithService.
 * Shuffle and repeat modes live in shared preferences and are applied to both the local and the
 * service's playlist. Track info goes through a wait dialog whose onPrepareDialog starts a
 * background lookup that fills the fields the info dialog then displays.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and, passed three times to PlaylistAdapter
 * in refreshPlaylistView, as the adapter's item-click and context-menu callback, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio193280 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Static, so every instance of this activity shares one AdGate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate sharedActivityOptions = new AndromoActivity.AdGate();
    private static boolean firstRun = true;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets it back to null, so a start and stop
     * pair registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Passed to TrackLabels.getLabel to build share text when neither the service nor the playlist
     * gives one; starts at -1, and the local of the same name in onClick shadows it.
     */
    int trackIndex = -1;

    //view
    protected RecyclerView playlistView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row;
     * onCreate creates it before any playlist is shown.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour given to the music controls by applyColors; it changes only when that call
     * passes a toolbar colour other than -1.
     */
    private int layoutColor;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; as initialised only sharing is on, and shareOnActionBar
     * pins the share action to the toolbar in onCreateOptionsMenu instead of removing it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Returned as the activity type and used as the event category for every Analytics call here.
     */
    private static final String EVENT = "Audio";

    /**
     * Lower-cases the event name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * setAsRingtone checks this before anything else; only MEDIA_MOUNTED counts, so storage
     * mounted read-only reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio193280_activity_title);
    }

    @Override
    protected String getActivityType() {
        return EVENT;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared gate, so one decision covers all instances of this screen.
     */
    @Override
    protected boolean shouldShowAds() {
        return sharedActivityOptions.isEnabled(this, "none");
    }

    /**
     * onCreate looks up R.id.recycler in this layout without a null check, so the layout must
     * contain it, along with the music_controls stub, seekbar and contentAdLayout that other
     * methods look for.
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //media controls state and info
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop; together with
     * audioServiceBound it stops onStart from binding a second time while a connection is still on
     * its way, and lets onStop unbind a connection that never completed.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * tests it for null because user actions can arrive before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PendingTask pendingLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Mirrors the last text passed to setTrackTitleText; it survives recreation and is compared
     * with R.string.no_track to tell whether a real title is on screen.
     */
    private String statusText;

    /**
     * When true, a newly connected service or a refreshed list view starts track 0; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * The toolbar refresh action; stays null until onCreateOptionsMenu finds it and is set back to
     * null when that method removes the action because the playlist can't be refreshed.
     */
    private MenuItem refreshItem;

    /**
     * Stops the refresh progress and drops any deferred request, so a later onCreateOptionsMenu
     * won't expand the action again; runs when expansion ends or fails and in onStop.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * If the menu already exists the action expands now and nothing is deferred; otherwise
     * progressWhenReady makes onCreateOptionsMenu call this method again once refreshItem is
     * found.
     */
    private void expandRefreshAction() {
        boolean refresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refresh = false;
        }
        // remember to start the progress once the refresh action exists
        progressWhenReady = refresh;
    }

    /**
     * Returns true when no TelephonyManager is available or it reports any phone type other than
     * PHONE_TYPE_NONE, so only a device that says it has no phone counts as lacking phone service;
     * this hides the ringtone entry and blocks TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so the answer is true; from
     * API 23 Settings.System.canWrite decides, and onContextItemSelected uses the result to choose
     * between the storage request and the write-settings screen.
     */
    private boolean canWriteSettings() {
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }


    /**
     * A toolbar colour of -1 leaves the music controls background alone; the primary colour is
     * passed on to applyThemeColor, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void applyColors(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            layoutColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    /**
     * Colours set by applyThemeColor and reused by updateRepeatIcon and updateShuffleIcon, which
     * tint an active mode with primaryColor and an inactive one with secondaryColor.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * With color -1 and no toolbar theme attribute, primaryColor keeps its previous value, so the
     * first call from onCreate can leave the field initialiser in place.
     */
    private void applyThemeColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbar_theme);
                primaryColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            primaryColor = color;
        }

        // Without a toolbar theme the secondary colour falls back to the primary one; with a theme
        // ThemeUtils derives it from the primary colour.
        secondaryColor = primaryColor;

        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbar_theme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        // Buttons, title and both time labels take the primary colour while the shuffle and repeat
        // indicators start with the secondary one; their update methods retint them by mode
        // afterwards.
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the filter colour,
            // so every button icon becomes a flat tint.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Preferences come first. loadRepeatMode returns null only when getPrefs returns null; with
     * preferences present a missing key yields OFF, so the playlist and service fallbacks below
     * are reached only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference wins, with SEQUENTIAL when the key is
     * absent, and the playlist or service mode is consulted only when no preferences object
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    /**
     * A named file shared by shuffle and repeat mode, separate from the activity-private file that
     * getPreferences gives saveListPosition and restoreListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant; the
     * only writer shown here is setRepeatMode, which stores mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The "PLAYLIST_MODE" key holds the shuffle mode written by setShuffleMode; valueOf throws on
     * text that names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, defaulting to row 0; refreshPlaylistView calls
     * it after setting the adapter so the saved row can exist.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition gives NO_POSITION
     * when no row is fully visible, for example with an empty list, and that is stored as 0. The
     * playlist's player state and current index go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Every entry uses the track position as its item id and the action as its group id, which is
     * how onContextItemSelected learns which track and which action were chosen. An invalid
     * position yields an empty menu, and the track-info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(ITEM_TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(ITEM_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ITEM_NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ITEM_ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ITEM_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * True only for a non-null string that differs from the last uri whose status page failed;
     * with lastBad7Html "a", the input "a" gives false, "b" gives true and null gives false.
     */
    private boolean isNewBad7Html(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * The action and track are parked in the pending fields because the grant arrives later in
     * onRequestPermissionsResult or through the rationale dialog. Already granted means the action
     * runs now and the pending values are cleared at once.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission earlier without choosing not to be asked
            // again, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193280.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            // Cancel or any other button clears the pending values so a later
                            // callback can't act on a dropped request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The three request codes map one to one onto RingtoneManager types: 1 ringtone, 2
                // notification, 3 alarm.
                case SET_RINGTONE_MENU_ID:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_MENU_ID:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_MENU_ID:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends a shareable uri
     * after a space. Example: title "Track 1", no artist, album "Side A", year "1999" gives "Track
     * 1 (Side A, 1999)". Without a title only the uri is used, with no parentheses.
     */
    private String getListeningToText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        if (hasAlbum) {
                            if (hasYear) {
                                title += artist + ", " + album + ", " + year;
                            } else {
                                title += artist + ", " + album;
                            }
                        } else { //just artist
                            if (hasYear) {
                                title += artist + ", " + year;
                            } else {
                                title += artist;
                            }
                        }
                    } else if (hasAlbum) {
                        if (hasYear) {
                            title += album + ", " + year;
                        } else {
                            title += album;
                        }
                    } else { //do not have artist or album
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An empty result is returned unformatted so callers can test its length and fall back to
        // TrackLabels.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's text, set by onSaveInstanceState and restored by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open and cleared by its OK button or cancel; onPrepareDialog
     * fills the dialog only while it is set, and onCreate loads the playlist with a max age of 0
     * when it was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose information is being looked up; it is saved as a Parcelable across
     * recreation, and when restored it also makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * volatile so a value written by the stream lookup's error callback on another thread is seen
     * when isNewBad7Html reads it on the UI thread.
     */
    volatile String lastBad7Html;

    /**
     * May run from a lookup callback, so the dialog work is posted to the main-thread handler; the
     * task and pending item are cleared first so the wait dialog's cancel finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_ID);
                    // stream metadata (if any) goes into the title and the shoutcast section
                    String shoutcast = "";
                    // Compared by identity with TrackMetadata2.empty(). A null result takes the
                    // else branch and shows only the title.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        // The platform line separator builds a multi-line title; a station title
                        // and a song title end up on lines separated by one blank line.
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero metadata status selects the online text and zero the offline
                        // text; the listener counts and bitrate follow, one per line.
                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Stream lookups give no tags, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // The analytics label records whether the item's uri differs from lastBad7Html
                    // when the dialog opens.
                    Analytics.logDetail(EVENT, "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Brings cache entries in line with the files on disk and the player: it clears download flags
     * whose file is gone, settles entries marked DOWNLOADED, starts queued downloads when
     * auto-download is on, and moves stale playing states to STOPPED. The result tells
     * onPostExecute whether any entry was written.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * doInBackground reads the activity's playlist and services through this field, so it must
         * be assigned before execute.
         */
        Audio193280 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean isPlayBackError;
            if (activity.playlist != null && activity.audioCacheService != null) {
                isPlayBackError = false;
                // With the cache setting off the file test below fails for every entry, so each
                // downloaded flag is cleared.
                boolean keepCacheExisting = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSelectedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list an empty placeholder stands in for the
                    // current item, and the isCurrent tests below are always paired with
                    // isSelectedPlaylist.
                    AudioItem current = isSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every pass so onStop's cancel ends the walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem citem = activity.audioCacheService.getItem(id);
                                if (citem.downloaded) {
                                    // A downloaded flag stays only if caching is enabled, the
                                    // entry names a file and that file exists under the cache
                                    // path.
                                    if (!(keepCacheExisting && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists())) {
                                        activity.audioCacheService.setItemDownloaded(id, false);
                                        isPlayBackError = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheExisting && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    isPlayBackError = true;
                                }
                                CacheItem.CacheState cstate = citem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && cstate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING) {
                                    if (!isSelectedPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                        isPlayBackError = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isSelectedPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    isPlayBackError = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                    isPlayBackError = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem citem = activity.audioCacheService.getItem(id);
                                if (citem.downloaded) {
                                    if (!(keepCacheExisting && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists())) {
                                        activity.audioCacheService.setItemDownloaded(id, false);
                                        isPlayBackError = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheExisting && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    isPlayBackError = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                isPlayBackError = false;
                AudioCacheService cs = activity.audioCacheService;
            } else {
                isPlayBackError = false;
            }
            // Despite its name the flag is true whenever any cache entry was written during the
            // walk.
            return isPlayBackError;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // Runs on the UI thread; the list is redrawn only when the task wasn't cancelled and
            // something changed.
            if (!isCancelled() && refresh) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Managed dialogs: the info dialog is built once here and refilled in onPrepareDialog on each
     * showDialog; the wait dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface i, int id) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and onSaveInstanceState from saving its scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_ID:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // A back press on the wait dialog cancels the lookup; removeDialog drops the
                // managed instance so it isn't restored on recreation.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_WAIT_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private View trackInfoView;

    /**
     * onPrepareDialog runs on every showDialog, including when a managed dialog is restored, so a
     * restored wait dialog restarts the lookup from the restored pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title shows the track_has_no_title text instead of a blank
                // line.
                title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            }

            // Each section's heading, divider and text are shown or hidden together, depending
            // only on whether its field is non-empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out, when the
                    // content height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAIT_ID) {
            // The lookup depends on the item: live streams go to StreamInfoTask, assets to
            // AssetInfoTask and everything else to FileInfoTask.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // A live stream is queried only when its uri differs from lastBad7Html. A stream
                // whose status page was unusable is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBad7Html(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // An unusable status page records the uri, so the next request for
                                // the same stream skips the lookup.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                    lastBad7Html = streamUrl;
                                }
                            }
                        });
                        // Stored before execute so a cancel arriving while the lookup runs can
                        // reach the task.
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingInfoItem = item;

                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(DIALOG_WAIT_ID);
                            infoTask = null;
                            pendingInfoItem = null;
                            trackTitle = item.title;
                            trackArtist = (metadata != null ? metadata.artist : "");
                            trackAlbum = (metadata != null ? metadata.album : "");
                            trackYear = (metadata != null ? metadata.year : "");
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                            Analytics.trackEvent(EVENT, "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Asset paths are relative to the playlist folder; folder "audio" with uri
                    // "a.mp3" opens "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String pfolder = playlist != null ? playlist.folder : null;
                            if (pfolder != null && !"".equals(pfolder)) {
                                fileName = pfolder + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset is absent or stored
                            // compressed.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            // Posting defers the removal until after onPrepareDialog returns and
                            // the wait dialog is shown, so the dialog is closed rather than left
                            // up.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_ID);
                                        Toast.makeText(Audio193280.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its uri by FileInfoTask, which reports
                        // through the same callback.
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, and the wait dialog is closed
                // at once with a note to the user.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_ID);
                            Toast.makeText(Audio193280.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail(EVENT, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * -1 means nothing pending; the request methods set both values and every result path clears
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes carry only the action, so the track comes from pendingTrackIndex. A denied or
     * cancelled request does nothing, and the pending values are cleared for every request code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean isHandled = false;
        switch (requestCode) {
            case SET_RINGTONE_MENU_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                isHandled = true;
                break;
            }
            case SET_NOTIFICATION_MENU_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                isHandled = true;
                break;
            }
            case SET_ALARM_MENU_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                isHandled = true;
                break;
            }
        }

        if (!isHandled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code it receives.
     */
    private void showAlert(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * These serve both as runtime permission request codes and as the action stored in
     * pendingRequestCode.
     */
    private static final int SET_RINGTONE_MENU_ID = 1;
    private static final int SET_NOTIFICATION_MENU_ID = 2;
    private static final int SET_ALARM_MENU_ID = 3;


    /**
     * Context-menu group ids; the item id of each entry carries the track position.
     */
    private static final int ITEM_RINGTONE_MENU_GROUP = 1;
    private static final int ITEM_NOTIFICATION_MENU_GROUP = 2;
    private static final int ITEM_ALARM_MENU_GROUP = 3;
    private static final int ITEM_SHARE_MENU_GROUP = 4;
    private static final int ITEM_TRACK_INFO_MENU_GROUP = 6;

    /**
     * Group ids handled in onContextItemSelected, where each acts on the track whose index is the
     * menu item's id.
     */
    private static final int CACHE_TRACK_GROUP = 11;
    private static final int DOWNLOAD_TRACK_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_GROUP = 13;
    private static final int TOGGLE_PLAY_PAUSE_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int TOGGLE_PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int DELETE_CACHE_FILE_GROUP = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_WAIT_ID = 3;

    /**
     * Request code for the write-settings screen; onActivityResult matches on it to resume the
     * pending action.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Track to start on launch, read from the launch intent or saved state; it is consumed, and
     * reset to -1, the first time the service connects or the list view is refreshed with the
     * service present.
     */
    private int autoPlayTrack = -1; //to autoplay on start

    /**
     * The share text comes from the prepared service if there is one, else from the playlist's
     * current item, else from the track label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no-track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = getListeningToText(item2);
                }
                if (message.length() == 0) {
                    String text = TrackLabels.getLabel(this, trackIndex);
                    message = getString(R.string.listening_to, text);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                consumed = true;
                break;
            // The shuffle entries leave consumed false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Saves the scroll position first because expanding replaces the list and
            // refreshPlaylistView restores the position afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio193280_activity_title);
                Analytics.trackEvent(EVENT, "Refresh", "Audio193280");
                Analytics.logDetail(EVENT, "Refresh", null);
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                consumed = true;
                break;
            // Playback is stopped by sending the service its stop action through startService
            // rather than calling it directly.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopservice = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopservice);
                }
                consumed = true;
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each display of the menu, so the checked entries always match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int submenuId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        submenuId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        break;
                }
                MenuItem submenuitem = submenu.findItem(submenuId);
                if (submenuitem != null) {
                    submenuitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuitem = submenu.findItem(submenuId);
                if (submenuitem != null) {
                    submenuitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the playlist can be refreshed; it decides whether the refresh action stays in the
     * menu and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can expand the
     * action once it has it.
     */
    private boolean progressWhenReady;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon, or removed from the menu
        // entirely.
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed is carried out here, now that
        // refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * An item id of -1 cannot be a track index, so such items go to the base class; otherwise the
     * group picks the action and the item id names the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {

            case ITEM_SHARE_MENU_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String message = getListeningToText(item2);
                            // With no text for the item, the share falls back to the track label.
                            if (message.length() == 0) {
                                String text = TrackLabels.getLabel(this, trackIndex);
                                message = getString(R.string.listening_to, text);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
            }
            break;
            // Where writing system settings isn't yet allowed, the settings screen comes first;
            // onActivityResult then continues with the storage permission and finally
            // setAsRingtone.
            case ITEM_RINGTONE_MENU_GROUP: { //set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_MENU_ID, itemId);
                    } else {
                        requestSettingsPermission(SET_RINGTONE_MENU_ID, itemId);
                    }
                }
            }
            break;
            case ITEM_NOTIFICATION_MENU_GROUP: { //set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_MENU_ID, itemId);
                    } else {
                        requestSettingsPermission(SET_NOTIFICATION_MENU_ID, itemId);
                    }
                }
            }
            break;
            case ITEM_ALARM_MENU_GROUP: { //set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_MENU_ID, itemId);
                    } else {
                        requestSettingsPermission(SET_ALARM_MENU_ID, itemId);
                    }
                }
            }
            break;
            // pendingInfoItem must be set before showDialog because onPrepareDialog reads it to
            // start the lookup.
            case ITEM_TRACK_INFO_MENU_GROUP: { //show track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingInfoItem = item2;
                        showDialog(DIALOG_WAIT_ID);
                    }
                }
            }
            break;
            case CACHE_TRACK_GROUP: { // add to cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct, since
                        // intents that differ only in extras would otherwise match one existing
                        // PendingIntent.
                        int id = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item2.title;

                        // The play request is built in advance and wrapped as a PendingIntent so
                        // the cache service can start playback once the download is ready.
                        Intent play = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        play.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (list != null) play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", list.id);
                        play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193280_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }
                        // A pending intent that loads this activity's playlist file travels with
                        // the play request as PLAYLIST_LOAD_INTENT.
                        Intent loadintent = Audio193280_PlaylistManager.createLoadIntent(this, Audio193280_PLAYLIST_FILENAME);
                        PendingIntent pendingloadintent = PendingIntent.getService(this, RequestCodes.next(), loadintent, 0);
                        play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", pendingloadintent);
                        PendingIntent pendingintent = PendingIntent.getService(this, id, play, 0);
                        if (pendingintent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to it as an intent, which starts it if needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingintent);
                            } else {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio193280_activity_title);
                            Analytics.trackEvent(EVENT, "Play", "Audio193280");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            break;
            case DOWNLOAD_TRACK_GROUP: { // download file
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Only downloadable, non-live items are queued for download, without autoplay.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case REMOVE_FROM_CACHE_GROUP: {  //remove track from cache db
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;

            case DELETE_CACHE_FILE_GROUP: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // If the track is the one loaded in the service, playback seeks to 0 and its stored
            // progress is zeroed; otherwise only the stored progress is zeroed. The list is
            // redrawn either way.
            case RESET_POSITION_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isSelected = false;
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSame) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        isSelected = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        isSelected = true;
                    }
                    if (isSelected) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Both groups start the chosen track.
            case TOGGLE_PLAY_PAUSE_GROUP:
            case PLAY_GROUP: {
                playTrackAt(itemId);
                getEventName();
                getString(R.string.Audio193280_activity_title);
                Analytics.trackEvent(EVENT, "Play", "Audio193280");
            }
            break;
            // Pause is sent only when the chosen row is the service's current track of this same
            // list.
            case TOGGLE_PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseintent);
                    }
                }
            }
            break;
            case STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopintent);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                // The service is given this playlist before the play action, so play always starts
                // this list at its current index, or 0 without a playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio193280_activity_title);
                        Analytics.trackEvent(EVENT, "Play", "Audio193280");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Tapping the indicator toggles between sequential and shuffle and shows a toast
                // for the new mode.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                }
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item is read through the adapter, so nothing plays until the list view has an adapter.
     * After the service gets the playlist and a play action, either the service is bound with the
     * same intent or, when already bound, the controls are refreshed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(trackIndex) : null;

        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio193280_activity_title);
        Analytics.trackEvent(EVENT, "Play", "Audio193280");
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * After returning from the write-settings screen the pending action continues with the storage
     * permission if the grant was given, and is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final String Audio193280_PLAYLIST_FILENAME = "Audio193280_playlist.json";

    /**
     * The stub is inflated before the buttons are looked up because they live in the inflated
     * controls. Saved state is restored next, then the playlist comes from the manager, which
     * broadcasts when done, or is built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193280_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. applyColors
            // looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub, leaving the player controls off screen.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Items are declared not to change the RecyclerView's own size, so adapter changes can
        // skip a full layout pass.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean forceLoad = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            forceLoad = pendingInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the launch intent, so a track already auto-played, stored as
            // -1, isn't started again after rotation.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is already loading, its broadcasts will deliver the list, so no second
        // load is started here.
        if (!Audio193280_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193280_track_types, R.array.Audio193280_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed instead of one day when an info dialog or lookup is
                // being restored.
                loadPlaylist((showingTrackInfo || forceLoad) ? 0 : DEFAULT_MAX_AGE_MILLIS);
            } else {
                // A list that can't be refreshed is built here from the resource arrays with the
                // stored modes, and the view is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193280/playlist_29";
                builder = builder.addTracks(this, R.array.Audio193280_track_files,
                        R.array.Audio193280_track_titles, R.array.Audio193280_track_descriptions,
                        R.array.Audio193280_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load the refresh flags are worked out here, and
            // the progress action is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193280_track_types, R.array.Audio193280_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193280_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs after the controls are inflated so the tints reach them; -1 takes the colour from
        // the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback can't reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On returning to the screen the manager's saved status decides whether to expand the list
     * again or reload it with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is open; otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //local broadcast service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private int lastRotation = -1;

    private boolean playlistExpandable = false; // playlist can be expanded/reloaded

    /**
     * Asks the manager service to load the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.LOAD", null, this, Audio193280_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", Audio193280_PLAYLIST_FILENAME);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic, where it fits, and widened
     * to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; //one day

    /**
     * On connect the cache service is pointed at the shared cache file, then mergeAndDelete is
     * called with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio193280_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }

    };

    /**
     * On connect the controls are refreshed, the service is given this playlist or this activity
     * adopts the service's instance of it, a pending auto-play or refresh start is carried out,
     * and the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef
                    .get();
            audioServiceBound = true;

            refreshPlayerControls();

            if (audioService != null) {
                // A paused player of this list starts the blinking time display again.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist listPlaying = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list.
                if (listPlaying == null || listPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(listPlaying)) {
                    playlist = listPlaying;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listPlaying);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so auto-play happens when stopped, or when paused
                    // on a different list.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }

    };

    /**
     * True when the service holds this same list, whether or not it is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * View lookups are cached in fields; onStop clears the title and seek-bar fields so they are
     * looked up again after a restart.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the text survives into saved
     * state.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while this list is starting or playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean start) {
        boolean starting = start && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (starting) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (starting) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * While paused, each tick hides or shows the current-time label in turn to make it blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time label visible.
     */
    private void resetBlinkText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms while the service plays and stops rescheduling as soon as it
     * doesn't; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The seek bar is looked up again each time. When the service is missing or holds another
     * list, the controls are reset to a no-track state; otherwise the bar gets the duration as its
     * maximum, the position and time labels are set, and the position updater starts if playing.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlinkText();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            // The now-playing text replaces the title only when no real title is showing, so a
            // message set by a broadcast stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitleText(title);
            }

            int seekValue = audioService.getCurrentPosition();
            String pos;
            if (seekValue != -1) {
                seekBar.setProgress(seekValue);
                pos = TimeFormatter.format(seekValue);
            } else {
                seekBar.setProgress(0);
                pos = "0:00";
            }
            setCurrentTimeText(pos);


            int duration = audioService.getDuration();
            String max = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(max);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        // Each refresh installs a fresh listener, replacing the previous one; fromUser keeps
        // programmatic progress updates from seeking the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !serviceBinding) {
            serviceBinding = true;

            // The service is bound with a START action but not started here; playback requests
            // later start it through startService.
            Intent startservice = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            startservice.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(startservice, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Broadcasts about another playlist are ignored so this screen only mirrors its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; //update only if current playlist
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                    // Playing does a full refresh, which restarts the position updater, then shows
                    // the pause button and stops the blink.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlinkText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkText();
                        // A stop clears a real title but leaves the no-track placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // While the player is stopped, a new now-playing text is replaced by an empty
                    // title if a real title is already showing; an empty or null text shows the
                    // no-track placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    /**
     * Kept so rapid mode changes update one toast instead of stacking several.
     */
    private Toast toast = null;

    private void showToast(String message) {
        boolean show = message != null && message.length() > 0;
        if (show) {
            // reuse one toast so quick changes replace the previous text
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The mode is applied to both this list and the service's list; the service's list is
     * reshuffled only when its order differs from this list's, so a list shared with the service
     * is shuffled once. The mode is then stored and a toast shown if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (listPlaying != null) {
            listPlaying.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !listPlaying.hasSameOrder(playlist)) {
                    listPlaying.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        boolean show = message != null && message.length() > 0;
        if (show) {
            showToast(message);
        }
    }

    /**
     * The service receives repeat mode through its own setter, while the local playlist's field is
     * set directly; the mode is then stored and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        boolean show = message != null && message.length() > 0;
        if (show) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon, which ends up in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorId;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only changes the tint to the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = secondaryColor;
                    break;
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A loaded or expanded list replaces this activity's list, takes the stored modes, is synced
     * with the service and redrawn; only a loaded list is saved again here. A list that can't be
     * loaded triggers an expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds this one.
                boolean isTrackSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio193280_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    if (isTrackSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a stored list a fresh one is expanded, which shows the refresh progress
                // until PLAYLIST_EXPANDED or an error arrives.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isTrackSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio193280_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (isTrackSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress stops even when no list came back.
                collapseRefreshAction();

            } else if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves the list unless the manager is already saving or expanding, cancels the cache walk,
     * unbinds both services and unregisters all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio193280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is captured before it is cleared below because the cache service was
        // bound together with the audio service in onStart.
        boolean bindingPending = serviceBinding;
        if (audioServiceBound || serviceBinding) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || bindingPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink restarts when the service connects again after the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Forgetting the views makes the next use look them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * The list reaches the manager through a static setter rather than the intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.SAVE", null, this,
                Audio193280_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", Audio193280_PLAYLIST_FILENAME);
        Audio193280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Replaced by each loaded or expanded list and, when the service holds the same list, shared
     * with it as one object.
     */
    private Playlist playlist;

    /**
     * Opens the system write-settings screen for this package; the answer comes back through
     * onActivityResult, which continues the pending action.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        showAlert(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service, which only TYPE_RINGTONE needs. Each failure shows its own toast,
     * and success hands the item and folder to SetRingtoneService.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex)
                        : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three ringtone types, which are
     * the only ones setAsRingtone receives here.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }


    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist listPlaying = audioService.getPlaylist();
            if (listPlaying != null) {
                // prepare is called once before the comparisons below, so keep it ahead of
                // isIdentical and isSamePlaylist.
                Playlist.prepare();
                // The comparison is against the playlist field, which both callers have just set
                // to the loaded list.
                if (!listPlaying.isIdentical(playlist)) {
                    if (!listPlaying.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = listPlaying.getCurrentIndex();
                    // The current index is recomputed when the service's list has none or its item
                    // differs from the service's current item, first by object match in the loaded
                    // list and then by uri.
                    if (index == -1 || !AudioItem.areSame(listPlaying.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before the service
                // receives it.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * An empty placeholder list with the stored modes is set as the manager's current list; the
     * manager fills it from the resource arrays, saves it afterwards and broadcasts
     * PLAYLIST_EXPANDED, while the refresh progress is shown.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio193280_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193280/playlist_29";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193280_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193280_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193280_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193280_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193280_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", Audio193280_PLAYLIST_FILENAME);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        expandRefreshAction();
    }

    /**
     * The adapter is created once and later only given the new list; the scroll position is
     * restored before any auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio193280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            // The auto-play track starts only while the service is stopped, or paused on a
            // different list. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean set = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !set)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean set = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !set)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }
}
