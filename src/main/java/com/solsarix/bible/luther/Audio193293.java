/*
 * Runs a playlist screen that lists the tracks named in resource arrays, drives playback through a
 * bound AudioService and offers per-track actions such as track info, sharing, ringtone setting
 * and cache downloads. onCreate either builds the playlist directly from the arrays or asks
 * Audio193293_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver. Playlists travel between this activity and the manager through the
 * manager's shared-playlist setter and getter, so the slot must be filled before the manager
 * service is started. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes all of it. The playlist field, the bound audioService and the
 * pending permission fields are the state most methods share, and most UI updates first check
 * isPlayingThisPlaylist.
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
import android.widget.AdapterView;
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's row-click and
 * context-menu callback, so the adapter is built with this activity passed three times.
 */
public class Audio193293 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen consults the same gate; shouldShowAds asks it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Obtained in onCreate and used for every receiver registration in onStart and removal in
     * onStop, so those receivers only get broadcasts sent through LocalBroadcastManager inside
     * this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by applyColors when it receives a colorPrimary other than -1; it then paints the
     * music controls bar.
     */
    private int layoutBackgroundColor;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays startRefreshing when it sees it, and it is kept across
     * recreation in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set true for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update with no pending track starts track
     * 0; each path that acts on it sets it back to false.
     */
    private boolean needsPlaylistCheck;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found, so other
     * methods can check whether the no_track text is showing and the text survives recreation.
     */
    private String statusText;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Holds the URL of the last stream whose status page failed; isNewHtml compares against it so
     * that stream is not queried again. Declared volatile so a write from any thread is seen by
     * later reads.
     */
    volatile String lastBad7Html;
    /**
     * Non-null while track information is being fetched; onSaveInstanceState parcels it so a
     * recreated activity knows a fetch was running, and the load callbacks clear it when done.
     */
    AudioItem trackInfoItem;
    /**
     * Title and the following fields feed the sections of the track info dialog; a null or empty
     * value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task; cancelling the progress dialog and onDestroy both cancel it and
     * drop the reference.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up child views through it.
     */
    private View trackInfoView;
    private PendingTask pendingJob;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retaining;

    /**
     * The three receivers are non-null only between onStart and onStop; onStart checks for null so
     * a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stops the pause blink and forces the current time visible, because the blinker may have left
     * it INVISIBLE in the middle of a cycle.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a refresh item present its action view is expanded to show progress; without one the
     * request is remembered in progressWhenReady so onCreateOptionsMenu can start it once the item
     * exists.
     */
    private void startRefreshing() {
        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showSpinner = false;
        }
        progressWhenReady = showSpinner;
    }

    /**
     * Clears progressWhenReady as well, so a menu rebuilt later does not start the progress again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts at -1 and is only read as the label index for the share fallback text.
     */
    int currentTrackIndex = -1;

    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row index kept across the permission
     * dialogs and the system settings screen; -1 in either means nothing is pending. The kind
     * doubles as the permission request code so onRequestPermissionsResult can map the answer
     * back.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The seek bar is looked up again on every call because onStop sets the field to null. Without
     * a bound service, or while the service plays another playlist, every control is reset and the
     * method returns early; otherwise the bar, the times and the title follow the service and
     * progressUpdater is scheduled while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // The idle branch also refreshes the list so any row highlighting the old playing track is
        // redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only once the service reports prepared; before that the
        // bar stays enabled but at zero.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when no title view was cached, nothing
            // was shown yet or the no_track text is showing, so a stored error message or
            // broadcast text is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 means the service has none to report, so the bar and label fall
            // back to zero; for example 95000 ms shows as the formatter's text for that value
            // while -1 shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            position = audioService.getDuration();
            setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second progress loop; progressUpdater keeps rescheduling itself
                // while the service is playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags reach the service, and only while this playlist is the service's;
        // otherwise the time label still follows the thumb so the user sees the chosen position.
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

        // Final play/pause sync; updatePlayPauseButtons repeats the playlist check before showing
        // pause.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with shuffleColor, while SEQUENTIAL and any
     * other mode restore the shuffle icon and tint it with repeatColor, so on and off differ by
     * tint alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Goes through getShuffleMode and getRepeatMode so stored preferences take priority over the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator and stores the mode name under PLAYLIST_MODE. The activity list is reshuffled
     * first; the service list is reshuffled only when there is no activity list or hasSameOrder
     * reports a different order, so a list shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows and
                // before any later getShuffleMode call.
                editor.commit();
            }
        }
        // Menu paths pass null and stay silent; the indicator buttons pass a message so each tap
        // is confirmed.
        if (toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
     * shuffleColor, while OFF and unknown modes use repeatColor, so active repeat reads brighter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, then the indicator, then stores
     * the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * The intent only names the JSON file, so the playlist itself is handed over through the
     * manager's shared slot; that setter has to run before startService so the manager finds the
     * list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193293.PlaylistManager.action.SAVE", null,
                this, Audio193293_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193293_playlist.json");
        Audio193293_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons report to onOKListener, which tells them apart by the which argument; back or
     * an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOKListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOKListener)
                .setNegativeButton(android.R.string.cancel, onOKListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist; pause shows only if the caller
     * says a track plays and this playlist is the one in the service. The buttons are found lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean track) {
        boolean isPlaying = (track && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, title "T", artist "A" and year "1999" give "T (A, 1999)". A streamable item
     * then gets " " plus its url. With no title only the url is used, and a null item gives empty
     * text, not wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningItem = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artistName = item.artist;
                String album = item.album;
                String releaseYear = item.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (releaseYear != null && releaseYear.length() > 0);
                // The parenthesis is added only when some detail exists, with commas only between
                // present parts: album "Alb" and year "2001" without artist give "T (Alb, 2001)",
                // a year alone gives "T (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artistName;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + releaseYear;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + releaseYear;
                        }
                    } else if (hasYear) {
                        track += releaseYear;
                    }
                    track += ")";
                }

                // The title branch always has non-empty text here, so the space before the URL is
                // always added.
                if (item.hasShareableUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                listeningItem = track;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningItem = item.uri;
                }
            }
        }
        // Empty input stays empty rather than wrapped, which lets the share handlers test length()
        // for zero and switch to their label fallback.
        return listeningItem.length() > 0 ? getString(R.string.listening_to, listeningItem) : listeningItem;
    }

    /**
     * Runs every second while playing, posted on the seek bar. It ends when the service stops
     * playing, and it also stops once onStop sets seekBar to null or the service is gone, because
     * it returns before rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON if it is no older than the given age; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193293.PlaylistManager.action.LOAD", null,
                this, Audio193293_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193293_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Called from the stream metadata callback. Loader and item are cleared at once so a save
     * during the wait no longer records a running fetch; the dialog work is posted to the handler,
     * which was created with the activity and so runs on its thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String description;
                    String builder = "";
                    removeDialog(3);
                    // Null or the shared empty metadata yields just the item title and an empty
                    // status text, which hides the status section of the dialog.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song, for example "Station", two separators, then "Song".
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, zero the offline text;
                        // listener counts and bitrate follow, one per line.
                        builder += getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder += lineSep;
                        builder += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        builder += lineSep;
                        builder += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        builder += lineSep;
                        builder += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        builder += lineSep;
                        builder += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = builder;
                    // Stream info has no tag fields, so artist, album and year are blanked to hide
                    // those sections left over from an earlier file track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(2);
                    // The analytics label depends on whether this URL matches the one stored after
                    // a failed status page.
                    if (isNewHtml(item.uri)) {
                        description = "Valid 7.html";
                    } else {
                        description = "Invalid 7.html";
                    }
                    Analytics.logDetail("Audio", "Show Track Info", description);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; null gives false. Only the
     * most recent failure is remembered, so a second bad stream makes the first one eligible
     * again.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Needs a bound cache service and a non-empty name; in any other case it reports false, which
     * CacheSyncTask treats the same as a missing file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Records the kind and row first so the dialog and the system result can find them. Without
     * permission it either shows the rationale dialog or asks the system directly with the kind as
     * request code; with permission it sets the sound at once, mapping 1, 2 and 3 to the ringtone,
     * notification and alarm types, and clears the pending pair.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button also arrives here, so any value other than
                        // BUTTON_POSITIVE drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193293.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onOKListener, onCancelListener);
                return;
            }
            // The answer arrives in onRequestPermissionsResult with requestCode equal to
            // ringtoneType.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reuses one Toast so quick repeated messages replace its text instead of queuing several
     * toasts.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks it up and continues with the storage step if the pending pair is
     * still set.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onOKListener, onCancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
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
     * False when either side is missing; most UI updates and the audio receiver use it to ignore a
     * service that is playing some other playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Defaults until applyThemeColors runs; shuffleColor tints the main controls and active
     * indicators, repeatColor the inactive indicators.
     */
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;

    /**
     * A controlColor of -1 means take the text color of the toolbar theme; if that theme does not
     * resolve, shuffleColor keeps its previous value. repeatColor starts equal to shuffleColor and
     * is replaced by the theme's secondary color derived from it.
     */
    private void applyThemeColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            shuffleColor = controlColor;
        }
        repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(shuffleColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(shuffleColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get repeatColor here; updateShuffleIndicator and updateRepeatIndicator
        // switch active ones to shuffleColor later.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(shuffleColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone radio; each
     * failure shows its own toast. getSoundTypeName throws for other values, so ringtoneType must
     * be one of the three RingtoneManager types.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work itself is done by SetRingtoneService, which gets the item, the playlist folder
        // and the type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null in
     * between, so callers check it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection, bindRequested as soon as bindService is called;
     * onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Order matters on connection: controls refresh first, the paused blink starts if this
     * playlist is paused, then the playlist is handed to or taken from the service, and only then
     * is a pending track played.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this playlist from the start, without auto resume.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the service's playlist instance from now on.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched to the service's instance too, so the rows show the
                    // same current index as playback.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // The pending track plays only if the service is stopped, or paused on another
                // playlist; && binds tighter than ||, so a paused service already on this playlist
                // is left alone. The pending value is cleared either way.
                if (pendingPlay >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(pendingPlay);
                    }
                    pendingPlay = -1;
                    needsPlaylistCheck = false;
                } else if (needsPlaylistCheck) {
                    playTrack(0);
                    needsPlaylistCheck = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag changes; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connection the shared cache file is selected before the per-screen cache file is merged
     * into it and deleted, so the merge has its target in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193293_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingJob = null;
        }
    };

    /**
     * Each tick toggles the current time between visible and invisible; it is started while paused
     * and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist with this screen's name, id and modes into the shared slot, then asks
     * the manager to expand it from the four resource arrays and save it afterwards. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193293_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193293/playlist_39";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193293_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193293_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193293_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193293_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193293_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193293_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. After restoring the scroll
     * row, a pending track is played under the same rule as on connection, or track 0 if a
     * playlist check was requested.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio193293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (pendingPlay >= 0) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(pendingPlay);
                }
                pendingPlay = -1;
            } else {
                if (!needsPlaylistCheck) {
                    return;
                }
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
            }
            needsPlaylistCheck = false;
        }
    }

    /**
     * Reads getPreferences, the file private to this activity, which is separate from the named
     * file used for the modes.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, so 0 is stored instead. The player state and current index are written beside
     * it.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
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
                editor.commit();
            }
        }
    }

    /**
     * A named preferences file rather than the activity's own, used for the repeat and shuffle
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; because readSavedShuffleMode falls back to SEQUENTIAL for a missing
     * key, the playlist, service and default chain below is reached only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored value first, with the missing key read as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    /**
     * Created lazily by showMessage and reused.
     */
    private Toast toast = null;

    /**
     * Play hands the playlist to the service and starts the play action at the playlist's current
     * index, or 0 without a playlist. Pause and stop only send actions. Prev and next move through
     * the service while it plays this list; otherwise they move only the local cursor and redraw
     * the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getString(R.string.Audio193293_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193293");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            String message = "";
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row that is gone, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getString(R.string.Audio193293_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193293");
    }

    /**
     * The playlist index moves first so the adapter and service see the selection; a null item
     * then stops before any playback. trackTitleView is dropped so the next setTrackTitle looks it
     * up again. If the service object exists but is not bound, the play intent is also used to
     * bind and onServiceConnected refreshes the controls.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Ignores every broadcast unless this playlist is the service's, so playback from another
     * screen cannot change these controls. The STATE extra must hold a PlaybackState name, since
     * valueOf throws for a missing or unknown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button and resets the time
                    // to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time but blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time and blanks the title, unless it already
                    // shows the no_track text or nothing was set.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, non-empty
                // text blanks the title instead, unless the no_track text or nothing is showing,
                // in which case the new text is shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                // Errors take the title slot; a null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Called after the manager delivers a list. If the service has a playlist that is not
     * identical to the current one, the loaded list is handed over only when it is the same
     * playlist, and its current index is taken from the service. The service index is trusted only
     * if it points at the service's current item; otherwise the item is searched for in the loaded
     * list, first by item and then by URI. For example, a service index of 3 whose row no longer
     * matches, with the item found at 5 in the loaded list, makes 5 current.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            // Sync with the playlist playing in the service.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentItem != null) {
                            currentTrackIndex = loadedList.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its current index
                    // unchanged.
                    if (loadedList.isValidIndex(currentTrackIndex)) {
                        loadedList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list inherits the service's playback state so the rows show playing
                // or paused correctly.
                loadedList.playerState = audioService.getState();
            }

            // Reached also when the service has no playlist, in which case the loaded list is
            // handed over without matching.
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's shared list with the current modes, sync it
     * with the service and refresh the list; LOADED also saves the list and refreshes the
     * controls, EXPANDED ends the refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or plays the same one.
                boolean sameAs = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the current repeat and shuffle settings into the loaded playlist.
                Playlist loadedList = Audio193293_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    // Saves the list back so the stored copy carries the current modes.
                    savePlaylist();

                    if (sameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameAs = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio193293_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    if (sameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list was delivered, so the progress never stays on.
                stopRefreshing();
            } else if ("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The group id names the action and the item id carries the row index; onContextItemSelected
     * reads both back. Nothing is added for a missing playlist or invalid index. With the flag
     * values declared below, only track info and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (!(playlist == null || !playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || !(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193293_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base loading first and then fills contentAdLayout with a banner.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage permission step runs next; if not, the pending pair is dropped.
     * Every result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order is: inflate the controls, wire the buttons, set up the list, restore saved state,
     * pick the pending track, then choose where the playlist comes from. Volume keys, the banner,
     * rotation and colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193293_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id its root already has.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // audio_main must provide R.id.recycler; recyclerView is used later without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was open or a fetch was running; such a restore then
        // accepts any stored playlist age.
        boolean hasState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasState = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Saved state wins over the intent, and onSaveInstanceState stores the value after it
            // was used (-1), so a rotation does not replay the launching intent's track.
            pendingPlay = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : activityIntent.getIntExtra("AutoPlayTrack", -1));
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistCheck = false;

        // If the manager is already loading or expanding, no new request starts; its broadcast
        // will arrive once onStart registers the receiver, and only the refresh flags and progress
        // are restored.
        if (!Audio193293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193293_track_types,
                    R.array.Audio193293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds = 0;
                if (showingTrackInfo || hasState) {
                    // Accept any saved copy while track info is showing or being fetched.
                } else {
                    // 60 * 60 * 1000 * 24 = 86,400,000 ms, one day, the same limit onRestart
                    // passes as DateUtils.DAY_IN_MILLIS.
                    maxAgeMilliseconds = 60 * 60 * 1000 * 24;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193293/playlist_39";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio193293_track_files,
                        R.array.Audio193293_track_titles,
                        R.array.Audio193293_track_descriptions,
                        R.array.Audio193293_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio193293_track_types,
                        R.array.Audio193293_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193293_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index of a track to play once the service and the list are ready; -1 means none.
     */
    private int pendingPlay = -1;

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView; dialog 3 is the progress
     * shown while info loads. Both OK and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task, drops the item so a save no longer records a fetch,
                // and removes the dialog so the next request builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * For dialog 2 each section is shown only when its field has text and hidden otherwise. For
     * dialog 3 the fetch starts: live streams query their status page unless that URL failed last
     * time, other items have their tags read from an asset descriptor or a file path, and a
     * missing item closes the dialog with an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View border = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                border = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                border = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                border = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                border = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the text has been laid out,
                            // when the view has a height to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        trackInfoItem = item;
                        MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                    lastBad7Html = streamUrl;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A stream whose page failed before skips the network and shows only the
                        // title and description.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(3);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                            trackInfoYear = (metadata != null ? metadata.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Asset names get the playlist folder prefix when one is set, for example
                    // folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            String filename = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException fnf) {
                            fnf.printStackTrace();
                            trackInfoLoader = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio193293.this,
                                                R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio193293.this,
                                    R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * These flags decide which context entries appear and which selections are honoured; the same
     * checks run in both places.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareActionVisible = true;

    /**
     * The item id is the row index and the group id the action; INVALID_POSITION (-1) goes to the
     * base class. Handled groups return true, unknown groups return the base class's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        Intent intent = null;
        switch (id) {
            // Track info only stores the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                // When system settings cannot be written yet, the settings screen comes first and
                // onActivityResult continues with the storage step.
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (!shareAllowed) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Falls back to the track label text when buildListeningText returns
                        // empty.
                        String listeningItem = buildListeningText(audioItem);
                        // Fallback in case nothing about the track can be shared.
                        if (listeningItem.length() == 0) {
                            listeningItem = getString(R.string.listening_to,
                                                      TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningItem);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download then play: a play intent for AudioService carries the row,
                        // playlist id, manager prefix and a PendingIntent that reloads the saved
                        // playlist, and is itself wrapped as a PendingIntent. Each PendingIntent
                        // gets its own RequestCodes.next() code, because the system treats
                        // PendingIntents with the same component and request code as one.
                        int trackDownloadRequestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent runs once the download finishes; it carries an intent
                        // that reloads the playlist.
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null,
                                Audio193293.this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193293_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio193293_PlaylistManager.createLoadIntent(Audio193293.this,
                                "Audio193293_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(
                                Audio193293.this, RequestCodes.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent resultIntent = PendingIntent.getService(Audio193293.this, trackDownloadRequestCode,
                                playIntent, 0);
                        if (resultIntent == null) {
                            Toast.makeText(Audio193293.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        } else if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, resultIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getString(R.string.Audio193293_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193293");
                        break;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only, with autoplay off in the intent form.
                        if (audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio193293_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193293");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    if (sameAs && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio193293.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio193293.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart: the playing row is sought to 0 and its stored progress cleared; any
                // other row only has its stored progress cleared, which needs the cache service.
                // Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service when there is one, else as a
                        // DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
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
     * A colorPrimary of -1 leaves the bar background as it is; controlColor is passed on, where -1
     * means use the toolbar theme color.
     */
    @Override
    protected final void applyColors(int colorPrimary, int controlColor) {
        if (colorPrimary != -1) {
            layoutBackgroundColor = colorPrimary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; progress requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the info task, drops the item and service reference, and stops the blinker so it no
     * longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share prefers the service's now-playing text and URL when prepared, otherwise the local
     * current item, and falls back to the track label. Shuffle entries and repeat entries without
     * a playlist are left unhandled so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                // Fallback in case nothing about the current track can be shared.
                String listeningItem = message.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex))
                        : message;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningItem);
                startActivity(share);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio193293.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first so restoreScrollPosition returns to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio193293_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193293");
                Analytics.logDetail("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and player state each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Checks the submenu entries that match the current modes, read through the same
     * preference-first getters as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds set by requestStoragePermission; a denial does
     * nothing. The pending pair is cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists, an EXPANDED status triggers a fresh expansion and SAVED a load with a
     * one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Audio193293_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                long ageMilliseconds = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(ageMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingPlay is saved after use, so it is -1 once played. The item is written only while a
     * fetch runs, and the scroll offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", pendingPlay);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, guarded by bindRequested, registers the
     * three local receivers, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null,
                    Audio193293.this, AudioService.class);
            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Clearing seekBar also ends
     * the progress loop, and the refresh progress is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio193293_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        // Uses bindRequested as well, because the cache connection may not have arrived by the
        // time the activity stops.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        bindRequested = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;
        stopRefreshing();
    }

    private CacheSyncTask cacheTask;

    /**
     * Brings each playlist item's cache record in line with the files on disk and the service's
     * playback, in the background; it returns whether anything changed, and onPostExecute then
     * redraws the rows. doInBackground reads activity, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio193293 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item so no row counts as current.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    // A downloaded flag survives only with caching enabled and the
                                    // file present; with caching disabled every such flag is
                                    // cleared.
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, queued items start downloading if they
                                // are downloadable and not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled,
                    // using the same file checks.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; after a cancel the rows are not
            // touched.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
