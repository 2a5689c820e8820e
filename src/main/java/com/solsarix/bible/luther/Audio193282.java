/*
 * Drives an audio player screen: a RecyclerView lists the playlist, a control strip offers play,
 * pause, previous, next, shuffle, repeat, a seek bar and times, and context and options menus
 * offer playback, caching, sharing, track info and setting a track as a system sound. Playback
 * goes to a bound AudioService and downloads go to a bound AudioCacheService, mostly through
 * intents built from their action getters. The playlist is either built from resource arrays or
 * loaded, expanded and saved by Audio193282_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds both services and registers the receivers; onStop saves, unbinds and
 * unregisters them.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * Implements the adapter's click and context menu hooks, so a tap or long press on a row comes
 * back here with the row position. The activity's playlist, audioService and audioCacheService
 * fields are shared by the UI callbacks, the broadcast receivers and the service connections
 * below.
 */
public class Audio193282 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are enabled
     * here.
     */
    private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();
    /**
     * Set by applyColors only when a background other than -1 is given, and then applied to the
     * control strip.
     */
    private int layoutBackgroundColor;
    private AudioService audioService;
    /**
     * True from the audio connection's onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set whenever bindService is called for the audio service, both in onStart and in
     * playTrackAt. It makes onStart skip a second bind while the first connection is pending, and
     * it makes onStop unbind both services even when no connection has arrived yet.
     */
    private boolean bindRequested;
    /**
     * Together with the next three flags, each gates one entry in onCreateItemContextMenu and the
     * matching case in onContextItemSelected, so a disabled action is neither offered nor carried
     * out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * showing it as an action.
     */
    private boolean showShareAction = true;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist when one is loaded
     * or expanded, and on connect by the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PendingTask loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to TrackLabels.getLabel as the fallback label when sharing produces no text.
     */
    int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Remembers a refresh request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the progress once it finds the item. It is saved across recreation.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when set and
     * removes it otherwise.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the service
     * is stopped or paused on another playlist. onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    /**
     * A single toast reused by showToast, so repeated mode toggles replace the text of one toast
     * rather than queueing several.
     */
    private Toast statusToast = null;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    // For handling permissions requests
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, carries a set-as-sound request across the rationale
     * dialog, the system settings screen and the permission callback; -1 in either means no
     * request is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * These request codes double as the permission types kept in pendingPermissionType, so the
     * callback can tell which sound type the user asked for.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName turns these values into display names and throws for any other value.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Identifiers of the managed dialogs: onCreateDialog builds them once and onPrepareDialog
     * fills them before each showing.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Set when the cache service connects. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent, and cancel has no effect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheUpdateTask;

    /**
     * Replaced by applyThemeColors, which onCreate calls; used to tint the active controls.
     */
    private int accentColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from accentColor.
     */
    private int secondaryColor = -536870913;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState records it while the dialog is
     * visible, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the info dialog's contents so they survive recreation through the
     * instance state; onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be shown; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. The task callbacks compare it by reference, so results for
     * a cancelled or replaced request are dropped.
     */
    AudioItem pendingInfoItem;
    /**
     * Stream URL whose status page last failed; the lookup skips that URL on the next request.
     * Being volatile, a write from any thread is visible to the UI thread that reads it.
     */
    volatile String lastInvalidHtml;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped by the blinker on each tick; when true, the next tick shows the current time view.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start once both playlist and service are available. It comes from the AutoPlayTrack
     * intent extra or the saved state, -1 means none, and it is reset to -1 after the first
     * attempt whether or not playback started.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each tick flips the current time view between visible and invisible, making the time blink
     * while paused; stopTitleBlink ends the blinking with the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has found that item, the request is kept in progressPending and replayed
     * there.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any pending request, so a later
     * menu creation does not start the progress again.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the control strip in line with the service. With no service, or a service on another
     * playlist, the controls show a stopped state and the seek bar is disabled. Otherwise the seek
     * bar range, position, times and title come from the service and, while playing,
     * progressUpdater is scheduled a second later.
     */
    private void refreshPlaybackState()
    {
        int currentTime;
        int totalTime;
        String s;

        // Looked up on each call because onStop clears seekBar; a layout without a seek bar leaves
        // everything unchanged.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so they reflect that this playlist is not the one in the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);

            // Until the service is prepared, duration and position are not read and the bar rests
            // at 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when there is no title view yet, no
                // status text, or the no_track placeholder, so an error message shown there is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentTime = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; then the bar goes to 0 and the
                // text to 0:00.
                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    s = TimeFormatter.format(currentTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);

                totalTime = audioService.getDuration();
                s = (totalTime != -1) ?
                                    TimeFormatter.format(totalTime) : "0:00";
                setTotalTimeText(s);

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar, so the update runs on the UI thread; progressUpdater
                    // then reposts itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags act. A drag seeks the service only if it plays this playlist, but
            // the time text follows the thumb in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // The play and pause buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the action and file name; the playlist itself reaches the manager
     * through its static setter, which is called before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.SAVE", null, this, Audio193282_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193282_playlist.json");
        Audio193282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, so stopping on an off tick does not leave the
     * time hidden.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Builds the share text for an item. With a title, whichever of artist, album and year are
     * present follow it in parentheses, comma separated, and the URI follows when the item has a
     * shareable URL. Example: title T, artist A and year 1999, with no album, give T (A, 1999).
     * Without a title the URI alone is used; with neither the result stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackInfo = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUrl())
                {
                    // A space separates the URI from the title text.
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                trackInfo = title;
            }
            else
            {
                // Without a title the URI is used without the shareable URL check.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }
        // Only a non-empty trackInfo goes through the listening_to format.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    /**
     * Looks up the view lazily and ignores the call when the layout has no current time view.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Puts the bar back to 0 and the time to 0:00; used when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.LOAD", null, this, Audio193282_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193282_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service gives for that key; an unbound service counts as unavailable.
     */
    private boolean isCachedFileAvailable(String key)
    {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * Fills the dialog fields from stream metadata and shows the info dialog. Task and pending
     * item are cleared at once, and the dialog work is posted through handler so it runs on the UI
     * thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                // The empty instance is recognised by reference. With no metadata or the empty
                // one, the dialog shows only the item title and the stream section stays hidden.
                if (metadata != null && metadata != TrackMetadata2.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0)
                    {
                        // A song title from the stream appears below the item title after a blank
                        // line.
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // A nonzero status selects the "online" text.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream metadata carries no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                // The analytics label records whether this URL is not the one recorded as having a
                // failed status page.
                Analytics.logDetail("Audio", "Show Track Info", (isNewTrackInfoHtml(item.uri)) ?
                        "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, saves it and shows msg.
     * When shuffling, the service's list is shuffled only if its order differs from the activity's
     * freshly shuffled list, so when both are the same instance, as after the service connects, it
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        Playlist audioServicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved as PLAYLIST_MODE, which getShuffleMode reads first, so this choice takes
        // precedence over the playlists' own modes later on.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only tints the button with the accent color; any other mode resets the icon and
     * tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        switch (mode)
        {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, saves it
     * as REPEAT_MODE and shows msg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) return;

        switch (mode)
        {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Redraws both indicators from the saved modes; called after the playlist is replaced or the
     * service connects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons report to the same click listener, which tells them apart through the which
     * argument; back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Keeps exactly one of the two buttons visible: pause only while playing this activity's
     * playlist, play in every other case. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrent;

        isCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null or for the URL last recorded as failing, so only the single most recent
     * failure is skipped.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        if (html == null || html.equals(lastInvalidHtml))
        {
            return false;
        }
        return true;
    }

    /**
     * Records the request, then acts on the storage permission. Granted: setAsSound runs at once
     * and the record is cleared. Rationale due: a confirm dialog asks first and OK requests the
     * permission. Otherwise the permission is requested directly. The permission type is the
     * request code, so the callback knows the sound type.
     */
    private void requestStoragePermissionThenSet(int permissionType, int itemIndex)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code; the answer arrives
                                        // in onRequestPermissionsResult with pendingItemIndex
                                        // still set.
                                        ActivityCompat.requestPermissions(Audio193282.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // Result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            // Already granted: the code picks the sound type. Example: code 2 sets a notification
            // sound for itemIndex.
            switch (permissionType)
            {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Records the request and explains the need in a confirm dialog. OK opens the system screen
     * for this app's write-settings permission; onActivityResult then continues with the storage
     * step if the permission was granted.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings so the user can grant the permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the screen on this app's entry.
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looks up the total time view lazily and ignores the call when the layout has none.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * With -1 the accent color is the text color of the toolbar theme, when the theme defines one;
     * any other value is used directly. The secondary color is derived from the accent through the
     * toolbar theme, or equals it without one. Play, pause, previous, next, title and both times
     * get the accent; the shuffle and repeat indicators get the secondary color.
     */
    private void applyThemeColors(int color)
    {
        ImageView view;
        TextView textView;
        int toolbarTheme;

        if (color == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }
        // Default when the theme has no toolbar theme.
        secondaryColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, position is a valid
     * index, the item is not a live stream, and for ringtones that the device has a phone type.
     * The first failing check shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type)
    {
        AudioItem item;
        Intent intent;

        if (!isExternalStorageMounted())
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone; notification and alarm sounds are allowed without one.
        if (!hasPhoneCapability() && type == SOUND_TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Ignores null or empty text; otherwise reuses statusToast, creating it on first use.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * A background of -1 keeps the control strip's current background; the foreground goes to
     * applyThemeColors, where -1 means take the theme's color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            layoutBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs both the flag and a device with a phone type.
            if (ringtoneAllowed && hasPhoneCapability())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Read from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getString(R.string.Audio193282_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193282");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193282_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared AdGate whether ads are enabled for this activity.
        return licenseChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        // The superclass runs first, then the banner goes into contentAdLayout.
        super.loadAds();

        AdManager.loadBanner(this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is pending,
     * the storage step continues with it; otherwise the pending request is dropped. Every result
     * is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    {
                        requestStoragePermissionThenSet(pendingPermissionType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play starts this playlist at its current index; pause and stop go to the service. Previous
     * and next go to the service while it plays this playlist, and otherwise only move the list's
     * current index. Shuffle toggles sequential and shuffle; repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        int itemId = (view != null) ? view.getId() : 0;

        if (view == null) return;

        if (itemId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is pointed at this playlist before the play intent, so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio193282_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193282");
            }
        }
        else if (itemId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.prev)
        {
            // While another playlist plays, only the highlighted index moves and the rows are
            // redrawn.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the next click turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (itemId == R.id.indicator_repeat)
        {
            // Example: OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again, each with its own
            // toast.
            switch (getRepeatMode())
            {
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
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. Handled groups return true; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent cacheIntent;

        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1: // Ringtone
                if (ringtoneAllowed)
                {
                    // The write-settings permission is checked first; when it is missing, the user
                    // is sent to the settings screen and the storage step resumes from
                    // onActivityResult. The same two-step order holds for the notification and
                    // alarm cases.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                                        position);
                    }
                    else
                    {
                        // Changes to Settings require permissions on SDK >= 23 (Android M)
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                                       position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                                        position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                                       position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                                        position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                                       position);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed)
                {
                    String text = "";
                    Intent sendIntent;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Share text uses the row's own item, not what the service is playing.
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                // Falls back to a TrackLabels label when the item has neither
                                // title nor URI.
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedPosition));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            sendIntent = null;
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        sendIntent = null;
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track information
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Only records the item and shows the progress dialog; the lookup itself
                        // starts in onPrepareDialog.
                        pendingInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes, so it is
                        // not matched against another PendingIntent for the same service.
                        int requestCode = RequestCodes.next();

                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null)
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        // The manager's action prefix and a PendingIntent that loads the saved
                        // playlist file travel with the play intent.
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193282_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", audioTitle);
                        }
                        Intent playlistLoadIntent = Audio193282_PlaylistManager.createLoadIntent(this, "Audio193282_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);
                        if (pendingIntent != null)
                        {
                            // When bound, the cache service takes the play intent directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio193282_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193282");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // A plain download: the bound service starts it directly, or a
                                // DOWNLOAD intent with AUTOPLAY false is sent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri);
                                }
                                else
                                {
                                    cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel Download
                // Cancelling needs the bound cache service; unbound, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(position);
                getAnalyticsEventName();
                getString(R.string.Audio193282_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193282");
                break;
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    // Acts only when the service holds this playlist and the row is its current
                    // index; other rows are left alone.
                    boolean isHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isHandled)
                    {
                        // Auto resume is switched off before pausing.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isHandled)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // If the row is the one the service is on, playback is rewound to 0. In both cases a
            // bound cache service has the row's stored progress set to 0. Rows are redrawn only
            // when one of these happened.
            case 18: // Stop and Rewind
            {
                boolean isHandled;
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        isHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isHandled)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                isHandled = true;
                            }
                            else
                            {
                                isHandled = false;
                            }
                        }
                        if (isHandled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19: // Delete from cache
                if (playlist != null)
                {
                    // Removes the row's cached file, directly through the bound service or with a
                    // DELETE intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls and wires the buttons, restores saved state, then obtains a playlist.
     * If the manager is idle, an expandable playlist is loaded from file and a fixed one is built
     * from resource arrays at once; if the manager is busy, its result arrives later by broadcast.
     * Theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean requestedTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193282_activity_title);

        // Music control buttons
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub inflates music_controls in place; with NO_ID the inflated root keeps the id
        // from its own layout.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View viewStubView = viewStub.inflate();
            if (viewStubView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Create the recyclerView and its LayoutManager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            requestedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = requestedTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request counts as requested track info, which changes the maxAge of
            // the load below.
            if (pendingInfoItem != null) requestedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored text goes straight back into the title view.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            requestedTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // After recreation the saved value wins over the intent, so an autoplay already
            // attempted is not repeated.
            autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : activityIntent.getIntExtra("AutoPlayTrack", -1));
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        if (!Audio193282_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio193282_track_types,
                    R.array.Audio193282_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // When track info is shown or pending, maxAge is 0 instead of one day.
                long maxAge = (!showingTrackInfo && !requestedTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L; // 24 hours
                loadPlaylist(maxAge);
                // Results will be received from Audio193282_PlaylistManager
            }
            else
            {
                // A fixed playlist is built at once with the saved modes and the class name as id,
                // the same name and id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193282/playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio193282_track_files,
                        R.array.Audio193282_track_titles,
                        R.array.Audio193282_track_descriptions,
                        R.array.Audio193282_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags come from the resources; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio193282_track_types,
                        R.array.Audio193282_track_files);
            }
            // An expansion already running shows refresh progress.
            if (Audio193282_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects colors from the theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog once; onPrepareDialog sets its contents before every showing. Cancelling
     * the progress dialog cancels the running lookup task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog d;
        ProgressDialog pd;

        switch (dialogId)
        {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = (new AlertDialog.Builder(this))
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; removeDialog makes the next request
                        // build a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(dialogId);
                break;
        }
        return d;
    }

    /**
     * Shows share as an action unless showShareAction is false. The refresh item is kept only when
     * refreshActionNeeded, and a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        MenuItem menuItem;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation is finished by the superclass's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and the blinker stopped so neither calls back into a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String text;
        String name;
        Intent sendIntent;
        boolean isHandled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track: // Go to current track
                // Shows the no_current_track toast without checking the playlist.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved first; refreshPlaylistView scrolls back to it when
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio193282_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193282");
                Analytics.logDetail("Audio", "Refresh", null);
                isHandled = true;
                break;
            case R.id.repeat_mode_all: // Repeat all songs
                // Repeat options act only with a playlist; without one the call goes to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off: // Repeat Off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single: // Repeat single song
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;
            // Prefers the prepared service's now playing text plus its current item's shareable
            // URL; without a prepared service, uses the playlist's current item; with no text at
            // all, a TrackLabels label.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedPosition));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                isHandled = true;
                break;
            case R.id.shuffle_mode_off: // Shuffle Off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on: // Shuffle On
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop: // Stop
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The scroll position and playlist state are written each time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty and restores the
     * scroll offset. For the progress dialog, starts the lookup for pendingInfoItem: streams ask
     * their status page unless that URL failed before, while assets and files read their tags.
     * Results come back through the two callbacks built here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case TRACK_INFO_DIALOG_ID:
                // Without the flag or the inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                String label;
                TextView textView;
                final ScrollView scrollView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    label = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(label);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                AudioItem item = pendingInfoItem;
                // With no item to look up, the progress dialog closes with a toast.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio193282.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                final AudioItem audioItem = item;
                MediaCallbacks.Listener callback = new MediaCallbacks.Listener()
                {
                    @Override
                    public void onMetadata(final TrackMetadata2 metadata)
                    {
                        // The reference check drops results for a request that was cancelled or
                        // replaced.
                        if (audioItem == pendingInfoItem)
                        {
                            showTrackInfo(audioItem, metadata);
                        }
                    }

                    @Override
                    public void onError(String streamUrl, int code)
                    {
                        // A stream without a usable status page is not asked again.
                        if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                        {
                            lastInvalidHtml = streamUrl;
                        }
                    }
                };
                MetadataCallback tagCallback = new MetadataCallback()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // Runs on the UI thread, for the item still pending only. The file's tags
                        // fill artist, album and year; without tags they stay empty.
                        if (audioItem == pendingInfoItem)
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                            trackInfoYear = (metadata != null ? metadata.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    }
                };
                if (item.type.isLiveStream())
                {
                    // A stream is queried only if its URL is not the one that failed last.
                    if (isNewTrackInfoHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else
                    {
                        // A URL that failed before shows the item with empty metadata without
                        // starting a task.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    // Set before the task starts so the tag callback's reference check matches.
                    pendingInfoItem = item;
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder a and uri t.mp3 open a/t.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below closes the progress dialog with a toast.
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio193282.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are read from their URI by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(tagCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
                break;
            default:
                return;
        }
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        menuItem = menu.findItem(R.id.shuffle_mode); // Sub-menu
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode); // Sub-menu
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to the sound type and uses pendingItemIndex as the row. A denied
     * or empty result does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and the playlist: an
     * EXPANDED status expands again and a SAVED status reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrackIndex);

        // The pending item is saved so the lookup can restart after recreation.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

        // Track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown; otherwise no offset is
        // written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter intentFilter;

        // Refreshed on each start, so a changed preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting. onStop resets it
        // after unbinding.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            // Both bindings use BIND_AUTO_CREATE and are released in onStop.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and cleared in onStop, so
        // the null check prevents double registration.
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls reflect whatever state the service had before this start.
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters every receiver and forgets the lazily found views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio193282_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
        }
        if (cacheServiceBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        bindRequested = false;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ignores every broadcast while the service is not on this activity's playlist. STATE_CHANGED
     * updates buttons, title and blinking for the new state and redraws rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title unless it shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the state in which the time blinks.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as no_track; text arriving while the service is stopped
                // is blanked unless the title shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null && !statusText.equals(getString(R.string.no_track)))))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's, keep the current
     * shuffle and repeat modes, sync it to the service and redraw the list. LOADED also saves and
     * refreshes the controls; NOT_LOADED starts an expansion; EXPANDED and ERROR_EXPANDING stop
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap, so the service is compared with the old playlist: true
                // when the service has no playlist or holds the same one.
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the new list keeps the saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193282_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (needRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls refresh after the swap, and a paused service on this playlist
                    // resumes blinking.
                    refreshPlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no file can be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193282_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state in
     * the background, and redraws the rows when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute; every read goes through it.
         */
        Audio193282 activity;

        @Override
        protected final Object doInBackground(Object [] parameters)
        {
            boolean change = false;
            Playlist playlist;
            String uri;
            boolean isCurrent;
            CacheItem.CacheState state;
            CacheItem cacheItem;
            AudioItem currentItem;

            playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Read once per run, so a preference change applies from the next run.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // Without a bound player only the downloaded flag and state are checked.
                // Playback states are left as they are.
                if (activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is compared instead of the service's
                    // current one.
                    currentItem = (isPlayingCurrentPlaylist) ? (activity.audioService.getCurrentItem()) :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        uri = audioItem.uri;
                        isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded entry stays downloaded only while auto caching is on and
                            // its file exists. Otherwise it is marked not downloaded.
                            if (cacheItem.downloaded)
                            {
                                if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    change = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                            state = cacheItem.state;
                            // With auto download on, a queued item that is downloadable and not a
                            // live stream starts downloading now.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingCurrentPlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }
                        // The current row mirrors the player: STREAMING or PLAYING while playing,
                        // depending on isStreaming, and PAUSED when paused.
                        if (isPlayingCurrentPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemState(uri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                change = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                change = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same downloaded checks as above; continue skips rows that need no change, so
                    // change is set only for rows that were updated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            change = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(change);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean refresh;

            refresh = ((Boolean)result).booleanValue();
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Maps a sound type to its display name for toasts; any value other than the three sound types
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int typeOfSound)
    {
        int resId;

        switch (typeOfSound)
        {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeOfSound);
        }
        return getString(resId);
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Gives the manager a playlist built here without tracks, with the current modes and the same
     * name and id as the fixed build, plus the resource arrays to expand and the file to save to
     * afterwards. Results come back as PLAYLIST_EXPANDED, and refresh progress starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193282_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193282/playlist_30";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist providedPlaylist = builder.build();
        Audio193282_PlaylistManager.setCurrentPlaylist(providedPlaylist);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193282_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193282_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193282_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193282_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193282_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, then scrolls to the saved
     * position. With a bound service, a pending autoplay index starts only if the service is
     * stopped or paused on another playlist, and is cleared either way; otherwise a pending
     * refresh starts track 0 under the same test.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio193282));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            // The autoplay index is consumed even when playback is not started. It starts only if
            // the service is stopped, or paused on another playlist.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!pendingPlaylistRefresh)
                {
                    // Without a pending refresh it returns before clearing anything.
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    // Hands the new playlist to the service, keeping its current track when it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds another instance of the same playlist, the new list's current
        // index comes from the service list's index if that still holds the service's current
        // item, else from looking the item up by identity and then by URI. A different playlist
        // leaves the service alone. Example: service index 3 holding the current item gives the
        // new list index 3, if valid there.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (!audioServicePlaylist.isIdentical(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int reloadedIndex = audioServicePlaylist.getCurrentIndex();
                    if (reloadedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(reloadedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            reloadedIndex = newPlaylist.indexOf(currentItem);
                            if (reloadedIndex == -1)
                            {
                                reloadedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            reloadedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(reloadedIndex))
                    {
                        newPlaylist.setCurrentIndex(reloadedIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the playlist's current index, then sends a play intent for that position only when the
     * adapter has an item there and the service is bound. With the connection gone it binds again
     * with the same intent; otherwise the controls refresh.
     */
    private void playTrackAt(int position)
    {
        Intent intent;
        AudioItem audioItem;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the title view is looked up again on the next title change.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * statusText is kept even when no title view exists, so it can be saved and compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Scrolls to the position saved by saveListState, or 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, plus the playlist's player state
     * and current index in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service's playlist counts as the same playlist as this activity's by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * A named file, so the modes are shared by every user of that name, unlike getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first and defaults to OFF when absent, so the playlist and
     * service are consulted only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before Android M the permission is granted at install time, so the check returns true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a TelephonyManager the device is treated as a phone.
     */
    private boolean hasPhoneCapability()
    {
        boolean isPhone;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            isPhone = true;
        }
        return isPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Moves the seek bar and time to the service's position and reposts itself a second later
     * while playing; the chain ends when playback stops or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int nowPosition = audioService.getCurrentPosition();
                    if (nowPosition != -1)
                    {
                        seekBar.setProgress(nowPosition);
                        setCurrentTimeText(TimeFormatter.format(nowPosition));
                    }
                    else
                    {
                        seekBar.setProgress(nowPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect: stores the service, refreshes the controls and blinking, then reconciles
     * playlists. A service with an empty playlist takes ours; one holding the same playlist lends
     * us its instance. A pending autoplay or refresh then runs, and the mode indicators are
     * redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder keeps the service behind serviceRef. That reference may already be
            // cleared, and the null checks below cover that case.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // From here playlist and the service's list are the same object, so mode and
                    // index changes apply to both.
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (autoPlayTrackIndex >= 0)
                {
                    // && binds tighter than ||, so this reads stopped, or paused on another
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service, selects the shared cache file and then calls mergeAndDelete
        // with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193282_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            loadTask = null;
        }
    };
}
