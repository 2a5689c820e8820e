/*
 * Drives a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, binds to AudioService for playback and to AudioCacheService for downloads, and
 * mirrors the player in a seek bar, time labels, a title and play/pause buttons. The services
 * report back through local broadcasts, which the inner receivers turn into UI updates; the
 * playlist itself is handed over through Audio193335_PlaylistManager's static current-playlist
 * slot. onStart binds both services and registers the receivers and onStop undoes all of it, so
 * every service call here has to cope with mAudioService being null or playing another list.
 * Shuffle and repeat modes live in shared preferences and are pushed both to the local playlist
 * and to the service.
 */
package com.solsarix.bible.luther;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio193335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Last background colour applied to the music controls bar by applyColors; a caller passing -1
     * leaves both this field and the bar unchanged.
     */
    private int mBackgroundColor;

    /**
     * Turns AudioService broadcasts into UI changes. Every action is dropped unless
     * isPlayingThisPlaylist is true, so a service playing some other list never moves this
     * screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum constant name. valueOf throws NullPointerException
                // when the extra is missing and IllegalArgumentException for a name PlaybackState
                // does not define, so the sender must always include a valid name.
                String playbackStateName =
                        intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateName))
                {
                    // A new track is loading. The title is taken from the service and the pause
                    // button is shown. Blinking stops and the position resets to 0:00, because
                    // duration and position are not known until the Playing broadcast arrives.
                    case Preparing:
                        if (mAudioService != null)
                        {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (mSeekBar != null)
                        {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // resetSeekBar is used instead of touching mSeekBar directly because onStop
                    // nulls mSeekBar, and resetSeekBar looks the bar up again when none is held.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (mStatusText != null && !mStatusText.equals(
                                getString(R.string.no_track)))
                        {
                            // Clear the title unless it already shows 'No Track'.
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi rereads the duration and position and posts the
                    // once-a-second progress updater. That updater only reposts itself while the
                    // service reports playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused is the only state that starts the blinker; Preparing, Stopped and
                    // Playing all stop it, and stopBlink forces the label back to visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that each row's playing
                // indicator follows the service. mRecyclerView is set in onCreate and is assumed
                // non-null here.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if (mSeekBar == null)
                {
                    return;
                }
                // The position is in the same units as the seek bar's max, which updatePlaybackUi
                // takes from getDuration; a missing extra gives 0.
                int seekPosition =
                        intent.getIntExtra(
                                "com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                mSeekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Example: the text "Song A" while playing shows "Song A". The same text while the
                // service is stopped, with the title showing anything other than the no_track
                // string, blanks the title. A null or empty text shows the no_track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (mAudioService != null &&
                            mAudioService.getState() ==
                            AudioService.PlaybackState.Stopped && mStatusText !=
                            null && !mStatusText.equals(getString(
                            R.string.no_track)))
                    {
                        // Stopped, so don't show the new text.
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title. The playback state is left to the
                // STATE_CHANGED broadcast that reports it.
                String errorMessage =
                        intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's set and error actions. It is registered and unregistered
     * together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests. The playlist itself travels
     * through the static Audio193335_PlaylistManager.getCurrentPlaylist(), not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // serviceActivePlaylist is computed before mPlaylist is replaced, because it must
            // compare the service's list with the list this screen had. A service holding no list
            // also counts as active, so it is given the loaded list below.
            if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceActivePlaylist =
                        mAudioService != null && (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                // The modes are read before the swap, so the effective user choice is copied onto
                // the loaded list instead of whatever modes the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromFile =
                        Audio193335_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null)
                {
                    mPlaylist = playlistFromFile;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // The service's current index is carried over to the new list object before
                    // the list is handed to the service. A track that is playing during a reload
                    // therefore keeps its place in the list.
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The save request writes the list back with the repeat and shuffle modes that
                    // were just copied in.
                    savePlaylist();
                    if (serviceActivePlaylist)
                    {
                        // Still active playlist, needs to be set again.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                    // Refreshing and restarting the blinker here covers a reload that finishes
                    // while the service sits paused on this list.
                    updatePlaybackUi();
                    if (mAudioService != null && isPlayingThisPlaylist() &&
                            mAudioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved file the list is built from the track resources instead;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This branch adopts the list the same way as PLAYLIST_LOADED but skips the save
                // call, because expandPlaylist already asks the manager to save after expanding.
                // The refresh progress is stopped even when no playlist came back.
                boolean serviceActivePlaylist =
                        mAudioService != null && (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromFile =
                        Audio193335_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null)
                {
                    mPlaylist = playlistFromFile;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceActivePlaylist)
                    {
                        // Still active playlist, needs to be set again.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                stopProgressAction();
            }
            else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by ending the refresh progress that
                // expandPlaylist started; other statuses leave the UI alone. valueOf throws for a
                // status name that PlaylistStatus does not define.
                String playlistStatusName =
                        intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One gate is shared by all instances; shouldShowAds asks it whether ads are enabled for this
     * activity.
     */
    private static AndromoActivity.AdGate sLicenseGate = new AndromoActivity.AdGate();

    /**
     * Background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask mCacheSyncTask;

    /**
     * Root of the inflated track-info layout. It is created in onCreateDialog for id 2, filled by
     * onPrepareDialog, and read by onSaveInstanceState for the dialog's scroll offset.
     */
    private View mTrackInfoView;
    /**
     * These fields hold the track-info dialog's text and scroll offset. setTrackInfo or the
     * file-metadata callback fills them, onSaveInstanceState saves them and onCreate restores
     * them, so the dialog can be rebuilt after recreation.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The metadata task that is running, if any. It is cancelled when the spinner dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * knows a lookup was under way and onPrepareDialog for id 3 can pick it up again.
     */
    AudioItem mTrackInfoItem;
    /**
     * The URL of the last stream whose info request ended with ERROR_BAD_PAGE or ERROR_NO_PAGE;
     * isNewTrackInfo compares against it. It is declared volatile, so a write on one thread is
     * visible on the others.
     */
    volatile String mLastBad7Html;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads through the manager or builds the list inline, whether onStop saves, and
     * whether onRestart reloads or re-expands.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available; onCreate
     * sets it false and each consumer clears it after use.
     */
    private boolean mAutoPlayPending;

    /**
     * Set while the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean mRetainingInstance;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists or when no
     * refresh action is wanted; the progress helpers then only record a flag.
     */
    private MenuItem mRefreshMenuItem;
    private boolean mProgressStarted;   // Used for start after onCreateOptionsMenu
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean mNeedRefreshAction;

    /**
     * Obtained in onCreate, before onStart registers the receivers on it. LocalBroadcastManager
     * keeps these broadcasts inside the app process.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * True while the track-info dialog is shown. Through gettingInfo in onCreate, a recreation
     * with this flag set asks for the saved playlist with max age 0 instead of a day.
     */
    boolean mShowingTrackInfo;

    private static boolean sDefaultFlag = true;

    /**
     * Passed to TrackLabels.getLabel when the share text has to fall back to a label; it starts at
     * -1.
     */
    int mCurrentIndex = -1;
    /**
     * The list shown on this screen. It is replaced by a loaded or expanded list, or by the
     * service's own object in onServiceConnected when both describe the same playlist, and the
     * adapter is pointed at the replacement each time.
     */
    private Playlist mPlaylist;
    private PendingTask mCacheTask;
    /**
     * The player views are looked up lazily by their helper methods and nulled in onStop, so they
     * are found again after a restart; updatePlaybackUi looks mSeekBar up afresh on every call.
     */
    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    private TextView mTrackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. Comparisons with
     * the no_track string decide whether a new title may overwrite it, and it is saved and
     * restored across recreation.
     */
    private String mStatusText;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * The permission flow's pending work: the menu group (1 ringtone, 2 notification, 3 alarm) and
     * the playlist index that wait for a permission result; both are -1 when nothing is pending.
     */
    private int mPendingRequestCode = -1;
    private int mPendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so a new status replaces the one already on screen.
     */
    private android.widget.Toast mToast = null;

    /**
     * Tint colours for the controls. applyThemeColors recomputes both, and the mode indicators use
     * the accent colour for an off mode and the icon colour for an active one.
     */
    private int mIconColor = 0xDFFFFFFF;
    private int mAccentColor = 0xDFFFFFFF;

    /**
     * Set from the binder when the service connects and cleared in onDestroy;
     * onServiceDisconnected only clears mServiceBound.
     */
    private AudioService mAudioService;
    /**
     * On connect, this connection decides which playlist object both sides use, starts any pending
     * auto-play and refreshes the whole player UI.
     */
    private ServiceConnection mAudioServiceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name,
                                               IBinder serviceBinder)
                {
                    // Every use of mAudioService below is guarded by a null check on it.
                    mAudioService =
                            (AudioService) ((ServiceBinder)
                                serviceBinder).serviceRef.get();
                    mServiceBound = true;
                    // The UI is refreshed before the playlist reconciliation below, using whatever
                    // mPlaylist holds at this moment.
                    updatePlaybackUi();

                    // If playing this playlist and paused, start blinker.
                    if (mAudioService != null && isPlayingThisPlaylist() &&
                            mAudioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    // Adopt the service's playlist if it is the same list as
                    // ours, otherwise hand ours to the service.
                    if (mPlaylist != null && mAudioService != null)
                    {
                        Playlist serviceList =
                                mAudioService.getPlaylist();
                        // A service that already has a non-empty list keeps it. Our list is
                        // swapped for the service's object only when isSamePlaylist matches, and a
                        // different list keeps playing untouched. A missing or empty service list
                        // is replaced by ours.
                        if (serviceList != null && serviceList.size() != 0)
                        {
                            if (mPlaylist.isSamePlaylist(serviceList))
                            {
                                // Taking the service's object means both sides share one current
                                // index, one order and one player state. The adapter is pointed at
                                // the same object so the rows show that state.
                                mPlaylist = serviceList;
                                mAudioService.startPosition = 0; // Reset stall count tracking
                                mAudioService.setAutoResume(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) mRecyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        }
                        else
                        {
                            mAudioService.setPlaylist(mPlaylist);
                            mAudioService.startPosition = 0;    // Reset stall count tracking
                            mAudioService.setAutoResume(false);
                        }

                        // A track index from the launching intent or saved state is played only
                        // when the service is stopped, or is paused on a different list. Because
                        // && binds tighter than ||, a service that is playing, or paused on this
                        // list, is left alone. The request is consumed either way.
                        if (mAutoPlayTrack >= 0)
                        {
                            if (mAudioService.isStopped() || mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))
                            {
                                playTrack(mAutoPlayTrack);
                            }
                            mAutoPlayTrack = -1;
                            mAutoPlayPending = false;
                        }
                        else if (mAutoPlayPending)
                        {
                            playTrack(0);
                            mAutoPlayPending = false;
                        }
                    }
                    // The indicators are refreshed last, after any change of mPlaylist above.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Only the bound flag drops; mAudioService keeps pointing at the last service
                    // object.
                    mServiceBound = false;
                }
            };

    /**
     * mBindRequested is set whenever bindService is called and stays set until onStop. onStart
     * therefore never binds twice before a connection arrives, and onStop unbinds even when no
     * connection ever came.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;

    /**
     * Switches for optional actions: the ringtone, notification and alarm context entries start
     * hidden, and the context and toolbar share actions start shown.
     */
    private boolean mShowRingtoneMenu = false;
    private boolean mShowNotificationMenu = false;
    private boolean mShowAlarmMenu = false;

    private boolean mShowContextShareAction = true;
    private boolean mShowShareAction = true;

    /**
     * Phase of the blinking time label; it is flipped on every blinker tick.
     */
    private boolean mTrackInfoVisible = false;

    private AudioCacheService mAudioCacheService;
    /**
     * Connection for AudioCacheService. After a disconnect mAudioCacheService keeps its last value
     * and only mCacheBound and mCacheTask are cleared.
     */
    private ServiceConnection mCacheServiceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name,
                                               IBinder serviceBinder)
                {
                    // Each connect selects the shared audio_cache.dat and then calls
                    // mergeAndDelete with this activity's own cache file name, so both steps run
                    // again on every reconnect.
                    mAudioCacheService =
                            (AudioCacheService) ((ServiceBinder)
                                serviceBinder).serviceRef.get();
                    mCacheBound = true;
                    // Select audio cache file
                    mAudioCacheService.selectCacheFile(
                            "audio_cache.dat");
                    // Merge with the activity-specific cache file
                    mAudioCacheService.mergeAndDelete(
                            "Audio193335_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    mCacheBound = false;
                    mCacheTask = null;
                }
            };

    private boolean mCacheBound;

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created while the activity is constructed on the main thread, so it posts to the UI thread;
     * the track-info code uses it to switch dialogs from task callbacks.
     */
    private final Handler mHandler = new Handler();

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

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193335_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return sLicenseGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class's ads load first, then a banner goes into contentAdLayout; onCreate also
     * loads the banner directly.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Toggles the current time text to make it blink while paused.
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                // Each tick applies the current value of mTrackInfoVisible and then flips it.
                // Starting from false, the first tick hides the label and the next shows it, so
                // the label alternates; stopBlink forces it visible again.
                if (mTimeCurrentView != null)
                {
                    mTimeCurrentView.setVisibility(
                            (mTrackInfoVisible ?
                                    View.VISIBLE : View.INVISIBLE));
                    mTrackInfoVisible = !mTrackInfoVisible;
                }
            }
        });
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int mLastRotation = -1;

    /**
     * Polls the service once a second. Each run reposts itself only while isPlaying is true, so a
     * pause or stop ends the chain without any removeCallbacks call.
     */
    private Runnable mProgressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (mAudioService != null)
                {
                    // If there is a seek bar instance, update its progress,
                    // update the text views and restart this runnable
                    // (reschedule).
                    if (mSeekBar != null)
                    {
                        int currentPosition = mAudioService.getCurrentPosition();
                        // -1 is passed to setProgress as is in the else branch; ProgressBar clamps
                        // it to 0.
                        if (currentPosition != -1)
                        {
                            mSeekBar.setProgress(currentPosition);
                            setCurrentTimeText(
                                    TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            // -1 indicates no position.
                            mSeekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        // Only reschedule while playing.
                        if (mAudioService.isPlaying())
                        {
                            mSeekBar.postDelayed(mProgressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Expands the refresh item's action view as a busy indicator. The flag ends up true only when
     * the menu does not exist yet, so onCreateOptionsMenu calls this again later. Example: called
     * from onCreate leaves it true; the call from onCreateOptionsMenu then expands the item and
     * sets it false.
     */
    private void startProgressAction()
    {
        boolean actionReady = true;
        if (mRefreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            actionReady = false;
        }
        // When the menu is not ready yet, the progress is started from
        // onCreateOptionsMenu.
        mProgressStarted = actionReady;
    }

    /**
     * Clearing the flag as well as collapsing stops a later onCreateOptionsMenu from starting the
     * progress again.
     */
    private void stopProgressAction()
    {
        if (mRefreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mProgressStarted = false;
    }

    /**
     * Rebuilds the player area from the service. When the service plays this list, the seek bar is
     * enabled and shows position, duration, times and the title. Otherwise the bar is disabled at
     * 0:00 and the no_track title is shown. The seek bar is looked up on every call because onStop
     * drops it, and nothing happens when the layout has none.
     */
    private void updatePlaybackUi()
    {
        mSeekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            if (mAudioService != null && isPlayingThisPlaylist())
            {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared())
                {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The service's title is used only when no title view has been found yet, no
                    // title has been set, or the title shows the no_track string. An error or
                    // stream title set by a broadcast is therefore not overwritten.
                    if (mTrackTitleView == null ||
                            mStatusText == null || mStatusText.equals(
                            getString(R.string.no_track)))
                    {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int currentPosition = mAudioService.getCurrentPosition();
                    String currentTimeString;
                    if (currentPosition != -1)
                    {
                        mSeekBar.setProgress(currentPosition);
                        currentTimeString =
                                TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        // -1 indicates no position. Just set to time zero
                        // for now.
                        mSeekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    // A duration of -1 shows 0:00 as the total.
                    int totalTimeMs = mAudioService.getDuration();
                    setTotalTimeText(totalTimeMs != -1 ?
                            TimeFormatter.format(totalTimeMs) : "0:00");
                    if (mAudioService.isPlaying())
                    {
                        // Playing. Start updater runnable.
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                }
                else
                {
                    // No track loaded yet.
                    mSeekBar.setProgress(0);
                }
                // The listener is installed again on every call. It seeks only on user drags, and
                // only while this list is still the one playing, because the service may have
                // switched lists since the listener was set. The time label follows the drag in
                // every case.
                mSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromUser)
                            {
                                if (fromUser && mAudioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        mAudioService.seekTo(progress);
                                    }
                                    // Update display.
                                    setCurrentTimeText(
                                            TimeFormatter.format(
                                                progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                                // No action
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // No action
                            }
                        });
                // mAudioService is non-null here because the enclosing condition checked it.
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
            else
            {
                // With no service, or a service playing another list, the controls show an idle
                // player.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Redraw the list so the current track is shown correctly.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once the time label exists. The label is forced visible because the blinker may
     * have stopped on an invisible tick.
     */
    private void stopBlink()
    {
        if (mBlinker != null && mTimeCurrentView != null)
        {
            mBlinker.stop();
            mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (mBlinker != null)
        {
            mBlinker.start();
        }
    }

    /**
     * Unlike updatePlaybackUi, this reuses a held seek bar and looks one up only when none is
     * held.
     */
    private void resetSeekBar()
    {
        if (mSeekBar == null)
        {
            mSeekBar =
                    (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null)
        {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are drawn from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * mStatusText is stored even when no title view exists yet, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle)
    {
        mStatusText = trackTitle;
        if (mTrackTitleView == null)
        {
            mTrackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null)
        {
            mTrackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (mTimeTotalView == null)
        {
            mTimeTotalView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotalView != null)
        {
            mTimeTotalView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (mTimeCurrentView == null)
        {
            mTimeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null)
        {
            mTimeCurrentView.setText(timeText);
        }
    }

    /**
     * Asks the playlist manager service to write mPlaylist to the playlist file. The static slot
     * is filled before startService, so the SAVE request finds mPlaylist there. expandPlaylist
     * uses the same slot for the list it hands over.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.SAVE",
                        null, this, Audio193335_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193335_playlist.json");
        Audio193335_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent); // Playlist manager service
    }

    /**
     * Example: title "Track 1", artist "Artist", year "1999" gives "Track 1 (Artist, 1999)". Album
     * and year without an artist gives "Track 1 (Album, 1999)". A URL item then gets " " plus its
     * uri appended. With no title the uri is used alone. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingValue = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null)
        {
            title = item.title;
            // Artist, album and year are read only for an item that has a title; an untitled item
            // falls back to its uri.
            if (title != null && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (!haveAlbum)
                    {
                        // No artist, no album, just year.
                        title += year;
                    }
                    else
                    {
                        // No artist, but we have album.
                        title += album;
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        // Put space between current text and the uri.
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingValue = title;
            }
            else
            {
                // No title. Use track uri instead.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                {
                    nowPlayingValue = item.uri;
                }
            }
        }
        nowPlayingValue = nowPlayingValue.length() > 0 ? getString(R.string.listening_to,
                nowPlayingValue) : nowPlayingValue;
        return nowPlayingValue;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum file
     * age in milliseconds. Callers pass a day, or 0 when onCreate restores a track-info dialog.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeOfFileMilliseconds)
    {
        Intent loadIntent =
                new Intent("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.LOAD",
                        null, this, Audio193335_PlaylistManager.class);
        loadIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193335_playlist.json");
        loadIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeOfFileMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a stream. With real metadata, meaning neither null nor the
     * object returned by TrackMetadata2.empty() (compared by reference), the statistics lines are
     * joined into mTrackInfoShoutcast; otherwise only the item's title is kept. Artist, album and
     * year are always blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem ai, TrackMetadata2 metadata)
    {
        String title;
        String description;
        if (metadata != null && metadata !=
                TrackMetadata2.empty())
        {
            String line_separator =
                    System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
            // then "Song". An empty song title leaves just "Radio".
            title = metadata.getSongTitle().length() > 0 ?
                    ai.title + line_separator + line_separator + metadata.getSongTitle() :
                    ai.title;

            String onlineText;
            // A status of 0 shows the offline text; any other value shows the online text.
            if (metadata.status != 0)
            {
                onlineText = getString(R.string.metadata_status_online);
            }
            else
            {
                onlineText = getString(
                        R.string.metadata_status_offline);
            }
            // Each statistic goes through its own format string; the current-listeners line takes
            // two numbers, the current and the unique listeners.
            String currentText = getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners));
            String peakText = getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners));
            String maxText = getString(
                    R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners));
            String bitrateText = getString(
                    R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

            description =
                    onlineText +
                            line_separator +
                            currentText +
                            line_separator +
                            peakText +
                            line_separator +
                            maxText +
                            line_separator +
                            bitrateText;
        }
        else
        {
            title = ai.title;
            description = "";
        }

        mTrackInfoTitle = title;
        mTrackInfoShoutcast = description;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = ai.description;
    }

    /**
     * Clears the lookup state and posts the dialog switch through mHandler, so it can be called
     * from a task callback. The posted runnable removes the spinner dialog (id 3), fills the
     * fields, resets the scroll offset and shows the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem ai, final TrackMetadata2 metadata)
    {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null)
        {
            Runnable trackInfoRunnable =
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            setTrackInfo(ai, metadata);
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(2);
                            // The logged detail records whether isNewTrackInfo still accepts the
                            // item's URL, that is, whether it differs from the last failed stream
                            // URL.
                            Analytics.logDetail(
                                    "Audio",
                                    "Show Track Info",
                                    isNewTrackInfo(ai.uri) ?
                                            "Valid 7.html" :
                                            "Invalid 7.html");
                        }
                    };
            mHandler.post(trackInfoRunnable);
        }
    }

    /**
     * Hands a list object to the service while keeping the service's place in it. A service
     * without a list simply gets the new one. If the service's list is not the same object as
     * mPlaylist and describes a different playlist, the method returns and the service is left
     * untouched. Otherwise the current index is remapped, the player state is copied over and the
     * service gets the new list.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (mAudioService != null && playlist != null)
        {
            Playlist oldPlaylist = mAudioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                if (!oldPlaylist.isIdentical(mPlaylist))
                {
                    if (!oldPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // Keep the current item of the old playlist so that we
                    // keep the right position when we expand or refresh.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by object and
                    // then by uri. Example: old index -1 while the service plays X, and X sits at
                    // position 5 of the new list, gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(currentIndex), mAudioService.getCurrentItem()))
                    {
                        // Fall back to looking up current track by object or uri
                        AudioItem oldItem = mAudioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            currentIndex = playlist.indexOf(oldItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(oldItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1 when the item is gone, leaves
                    // the new list's own current index as it was.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when the service already holds this very object,
                // which skips the remapping above.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;    // Reset stall count tracking
        }
    }

    /**
     * Asks the cache service for the on-disk path of a cached file name and checks that the file
     * exists. It returns false without a cache service and for a null or empty name. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return mAudioCacheService != null && path != null && path.length() > 0 &&
                new File(mAudioCacheService.getItemPath(path)).exists();
    }

    /**
     * Rows with a negative position are ignored. A real row plays its track the same way as the
     * Play context action and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            // Not a valid track.
            return;
        }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio193335_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193335");
    }

    /**
     * Selects the index on our list and takes the item from the adapter, so the index is an
     * adapter position. Only when both the item and the service exist does it hand our list to the
     * service and send the service's play action with TRACK_INDEX.
     */
    private void playTrack(int trackIndex)
    {
        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(
                    trackIndex);
        }
        if (audioItem != null)
        {
            if (mAudioService != null)
            {
                // The service gets our list before the play request, so TRACK_INDEX is read
                // against this list.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0; // Reset stall count tracking
                mAudioService.setAutoResume(false);
                Intent serviceIntent = new Intent(mAudioService.getPlayAction(),
                        null, this, mAudioService.getClass());
                serviceIntent.putExtra(
                        "com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                mTrackTitleView = null;
                if (!mServiceBound)
                {
                    // This branch needs mAudioService already set, so it only runs after a
                    // disconnect has left mServiceBound false. The play intent doubles as the bind
                    // intent, and the UI is refreshed in onServiceConnected.
                    mBindRequested = true;
                    bindService(serviceIntent,
                            mAudioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Index from the "AutoPlayTrack" intent extra or saved state, where -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever first finds both the
     * list and the service.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Builds an empty list shell with this screen's name, id and current modes, parks it in the
     * manager's static slot, and asks the manager to fill it from the four track resource arrays
     * and save it afterwards. The refresh progress starts here and ends on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // Send request for expanded track list to the playlist manager service
        Intent expandIntent = new Intent(
                "com.solsarix.bible.luther.Audio193335.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio193335_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193335/playlist_60";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The inline list built in onCreate uses the same name and id, so both paths produce lists
        // with equal identifiers.
        builder.id = getClass().getName();

        Audio193335_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193335_track_files);
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193335_track_titles);
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193335_track_descriptions);
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193335_track_types);
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193335_playlist.json");
        expandIntent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent); // Playlist Manager service

        startProgressAction();
    }

    /**
     * Creates the adapter on first use or hands the existing adapter the current list, then
     * restores the saved scroll position. If the service is present, it also consumes a pending
     * auto-play.
     */
    private void refreshPlaylistView()
    {
        if (mRecyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter =
                mRecyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity is passed as the context, the item click listener and the context menu
            // creator.
            mRecyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            mPlaylist,
                            R.layout.audio_list_row_audio193335));
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(mPlaylist);
            }
        }

        // The scroll position is restored after every adapter update, from the value that onPause
        // and the refresh action store.
        restoreListPosition();

        if (mPlaylist != null)
        {
            // Without the service, an auto-play request stays pending for onServiceConnected to
            // handle.
            if (mAudioService == null)
            {
                return;
            }
            // mAutoPlayTrack is cleared even when the service state blocks playback;
            // mAutoPlayPending is cleared only after one of the two branches has run.
            if (mAutoPlayTrack >= 0)
            {
                boolean serviceActivePlaylist =
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused()
                        && !serviceActivePlaylist)
                {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else if (mAutoPlayPending)
            {
                boolean serviceActivePlaylist =
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused()
                        && !serviceActivePlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            mAutoPlayPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Binds both services once per start cycle, registers the three receivers on the local
     * broadcast manager and refreshes the UI. Everything set up here is undone in onStop, so the
     * two methods must change together.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies when the screen returns.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindRequested also stops the cache service from being bound twice, because both binds
        // sit behind this one check.
        if (!mServiceBound && !mBindRequested)
        {
            mBindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Registering the receiver for picking up status from the service
        if (mAudioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(
                        mAudioServiceReceiver, filter);
            }
        }

        // Registering the receiver for ringtone set/error
        if (mSetRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(
                        mSetRingtoneReceiver, filter);
            }
        }

        // Registering the receiver for listening to playlist expand and
        // file load/save actions, etc.
        if (mPlaylistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(
                        mPlaylistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the idle state until onServiceConnected
        // refreshes again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Skipping the save while isSaving reports true keeps a second save request from being
        // queued behind one still running.
        if (mPlaylistExpandable &&
                !Audio193335_PlaylistManager.isSaving(this))
        {
            // Expanded playlist is ready to be saved, persist it.
            savePlaylist();
        }
        if (mCacheSyncTask != null)
        {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Both bindings are released once a bind has been requested, connected or not. The
        // receivers and cached views are dropped so onStart registers and looks them up afresh.
        boolean bindPending = mBindRequested;
        if (mServiceBound || bindPending)
        {
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mCacheBound || bindPending)
        {
            unbindService(mCacheServiceConnection);
            mCacheBound = false;
        }
        if (mAudioServiceReceiver != null)
        {
            // Unregister receiver
            mLocalBroadcastManager.unregisterReceiver(
                    mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null)
        {
            // Unregister receiver
            mLocalBroadcastManager.unregisterReceiver(
                    mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null)
        {
            // Unregister receiver
            mLocalBroadcastManager.unregisterReceiver(
                    mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        mTrackTitleView = null;
        mSeekBar = null;
        // Restarted by onServiceConnected after onStart rebinds, if still paused.
        stopBlink();
        stopProgressAction();
    }

    /**
     * Cancels an unfinished metadata task and drops the item and service references before the
     * base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (mTrackInfoTask != null)
        {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Saves what onCreate needs to rebuild the same screen: the auto-play index, the last failed
     * stream URL, the dialog flags and fields, the menu progress flags and the title. The item
     * being looked up is saved only while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", mAutoPlayTrack);
        if (mTrackInfoItem != null)
        {
            outState.putParcelable(
                    "GettingTrackInfo",
                    mTrackInfoItem);
        }
        outState.putString("LastBad7Html",
                mLastBad7Html);
        outState.putBoolean(
                "ShowingTrackInfo",
                mShowingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView and written only while the
        // dialog shows; onCreate reads it with a default of 0.
        if (mShowingTrackInfo && mTrackInfoView != null)
        {
            View trackInfoView = mTrackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null)
            {
                mTrackInfoScrollY = trackInfoView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                mTrackInfoTitle);
        outState.putString("TrackInfoAlbum",
                mTrackInfoAlbum);
        outState.putString("TrackInfoArtist",
                mTrackInfoArtist);
        outState.putString("TrackInfoYear",
                mTrackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                mTrackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                mTrackInfoDescription);

        // True only when progress was requested before the menu existed, so a recreated activity
        // restarts the indicator once its menu is built.
        outState.putBoolean(
                "StartProgressWhenActionReady",
                mProgressStarted);
        outState.putBoolean(
                "NeedRefreshAction",
                mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                mPlaylistExpandable);
        outState.putString("StatusText",
                mStatusText);
    }

    /**
     * All restoring happens in onCreate, which reads the keys written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only with a service and a list, and only when isSamePlaylist matches the service's list
     * against ours. A bound service that plays another list gives false, which is what makes the
     * receivers and controls ignore it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return mAudioService != null &&
                mPlaylist != null && mPlaylist.isSamePlaylist(
                mAudioService.getPlaylist());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The scroll position and current track are written on every pause, so restoreListPosition
     * finds them even if the activity is later destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        // Cleared here because onRetainCustomNonConfigurationInstance sets it only for the
        // recreation in progress.
        mRetainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scrolls to the stored first visible row, or 0 when none is stored. getPreferences is private
     * to this activity and separate from the mode file used by getPrefs.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE); // Only this activity
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is. mPlaylist.playerState must be
     * non-null. commit writes synchronously.
     */
    private void saveListState()
    {
        if (mLayoutManager != null)
        {
            // Example: with rows 4 to 9 fully visible, 4 is stored; when no row fits entirely on
            // screen, NO_POSITION gives 0.
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE); // Only this activity
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // Set selected list position in the options file.
                    editor.putInt("listIndex", index);

                    // Save playlist state and current track as well.
                    if (mPlaylist != null)
                    {
                        editor.putString(
                                "playerState",
                                mPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses the preference first. loadShuffleMode maps a missing key to SEQUENTIAL, so the playlist
     * and service fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            // No preference, so check the playlist object and then the
            // audio service.
            if (mPlaylist != null)
            {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null)
            {
                shuffleMode = mAudioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode. loadRepeatMode maps a missing key to OFF, so the fallbacks run
     * only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            // No preference, so check the playlist object and then the
            // audio service.
            if (mPlaylist != null)
            {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null)
            {
                repeatMode = mAudioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes; any activity in the app that
     * opens the same name shares them.
     */
    private android.content.SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.solsarix.bible.luther.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. A stored name that ShuffleMode does not
     * define makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as held.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * wifi-only tablet, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, so callers
     * may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        soundType);
        }
        return soundTypeName;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // Reuse one toast so that new messages replace the old one.
            if (mToast == null)
            {
                mToast = android.widget.Toast.makeText(this, "",
                        android.widget.Toast.LENGTH_SHORT);
            }
            if (mToast != null)
            {
                mToast.setText(s);
                mToast.show();
            }
        }
    }

    /**
     * Applies the mode to our list and to the service's list, updates the indicator, stores
     * PLAYLIST_MODE and toasts the status if one is given. The preference is written even when no
     * list exists, so a list built later starts in this mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        // If we have a playlist, set its mode to the proposed mode.
        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Choosing SHUFFLE reshuffles our list every time, even when it was already
                // shuffled.
                mPlaylist.shuffle();
            }
        }
        // If the service has a playlist, set its mode too.
        Playlist serviceList = null;
        if (mAudioService != null)
        {
            serviceList = mAudioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // The service list is shuffled only when there is no local list or hasSameOrder
            // reports a difference.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (mPlaylist == null ||
                            !serviceList.hasSameOrder(mPlaylist)))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save a preference regardless so we have one ready for when we have
        // a playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode and not through the
     * service's list object, and nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        // If we have a service set its mode.
        if (mAudioService != null)
        {
            mAudioService.setRepeatMode(mode);
        }
        // If we have a playlist set its mode.
        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save a preference regardless so we have one ready for when we have
        // a playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service plays this list. Example: updatePlaybackUi reporting playing while the service holds
     * another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause =
                isPlaying && isPlayingThisPlaylist();
        if (mPlayButton == null)
        {
            mPlayButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            if (showPause)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null)
        {
            mPauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            if (showPause)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the control-bar buttons. Play, pause and stop go to the service as startService
     * intents built from the service's own actions. Previous and next fall back to moving within
     * our own list when the service is not playing it.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play first hands our list to the service, so pressing it while another list
                // plays switches the service to this one, at our current index or 0 when there is
                // no list.
                case R.id.play:
                    {
                        if (mAudioService != null)
                        {
                            mAudioService.setPlaylist(mPlaylist);
                            mAudioService.startPosition = 0; // Reset stall count tracking
                            Intent serviceIntent = new Intent(
                                    mAudioService.getPlayAction(), null,
                                    this,
                                    mAudioService.getClass());
                            int currentIndex = 0;
                            if (mPlaylist != null)
                            {
                                currentIndex = mPlaylist.getCurrentIndex();
                            }
                            serviceIntent.putExtra(
                                    "com.solsarix.bible.luther.extra.TRACK_INDEX",
                                    currentIndex);
                            serviceIntent.putExtra(
                                    "com.solsarix.bible.luther.extra.PLAYER_TYPE",
                                    0);
                            startService(serviceIntent);

                            // Records analytics of play action.
                            getEventCategory();
                            getString(R.string.Audio193335_activity_title);
                            Analytics.trackEvent("Audio",
                                    "Play",
                                    "Audio193335");
                        }
                        break;
                    }
                case R.id.pause:
                    {
                        if (mAudioService != null)
                        {
                            startService(new Intent(
                                    mAudioService.getPauseAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                        break;
                    }
                case R.id.stop:
                    {
                        if (mAudioService != null)
                        {
                            startService(new Intent(
                                    mAudioService.getStopAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                        break;
                    }
                case R.id.prev:
                    {
                        // If the service plays our playlist, let it move back;
                        // otherwise just move back in our own playlist.
                        if (isPlayingThisPlaylist())
                        {
                            startService(new Intent(
                                    mAudioService.getPreviousAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                        else if (mPlaylist != null)
                        {
                            // Move to previous track in our own object.
                            mPlaylist.previous();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                case R.id.next:
                    {
                        // If the service plays our playlist, let it move
                        // forward; otherwise just move forward in our own
                        // playlist.
                        if (isPlayingThisPlaylist())
                        {
                            startService(new Intent(
                                    mAudioService.getNextAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                        else if (mPlaylist != null)
                        {
                            // Move to next track in our own object.
                            mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                // Any mode other than SEQUENTIAL counts as on, so it switches to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    {
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        String status;
                        if (shuffleMode ==
                                Playlist.ShuffleMode.SEQUENTIAL)
                        {
                            shuffleMode =
                                    Playlist.ShuffleMode.SHUFFLE;
                            status = getString(R.string.audio_shuffle_is_on);
                        }
                        else
                        {
                            shuffleMode =
                                    Playlist.ShuffleMode.SEQUENTIAL;
                            status = getString(R.string.audio_shuffle_is_off);
                        }
                        setShuffleMode(shuffleMode, status);
                        break;
                    }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode)
                        {
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(R.string.repeat_is_off));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                                break;
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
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
     * Dialog ids: 2 is the track-info dialog and 3 is the spinner shown while metadata loads. The
     * spinner is discarded with removeDialog, so every showDialog(3) creates it fresh and runs
     * onPrepareDialog, which starts the lookup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        Context context = this;
        switch(id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                mTrackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder =
                         new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(mTrackInfoView);
                // OK and cancel both clear mShowingTrackInfo, so a later recreation does not
                // reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            mShowingTrackInfo = false;
                        }
                    });
                // On cancel, clear the tracking flag.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        mShowingTrackInfo = false;
                    }
                });
                // Create the dialog object and return it
                dialog = builder.create();
                break;
            // Cancelling the spinner cancels the running task and removes the dialog; with no task
            // held, the dialog just closes.
            case 3:
                // Show progress spinner dialog with indeterminate progress.
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (mTrackInfoTask != null)
                            {
                                mTrackInfoTask.cancel(true);
                                mTrackInfoTask = null;
                                mTrackInfoItem = null;
                                // Remove spinner dialog.
                                removeDialog(3);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info layout: artist, album, year, stream
     * statistics and description each have a heading, a divider line and a text view that are all
     * shown when the field is non-empty and all hidden otherwise. For id 3 it starts the metadata
     * lookup for mTrackInfoItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (mShowingTrackInfo && mTrackInfoView != null)
            {
                int resId;
                TextView tv;

                resId = R.id.title_text;
                tv = (TextView) mTrackInfoView.findViewById(resId);
                if (tv != null)
                {
                    String title;
                    // An empty or missing title shows the track_has_no_title string.
                    if (mTrackInfoTitle != null &&
                            mTrackInfoTitle.length() > 0)
                    {
                        title = mTrackInfoTitle;
                    }
                    else
                    {
                        title = getString(
                                R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                resId = R.id.artist_heading;
                View artistHeadingView = mTrackInfoView.findViewById(resId);
                resId = R.id.artist_line;
                View artistLineView = mTrackInfoView.findViewById(resId);
                resId = R.id.artist_text;
                TextView artistTextView =
                        (TextView) mTrackInfoView.findViewById(resId);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(mTrackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                resId = R.id.album_heading;
                View albumHeadingView = mTrackInfoView.findViewById(resId);
                resId = R.id.album_line;
                View albumLineView = mTrackInfoView.findViewById(resId);
                resId = R.id.album_text;
                TextView albumTextView =
                        (TextView) mTrackInfoView.findViewById(resId);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(mTrackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                resId = R.id.year_heading;
                View yearHeadingView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.year_line;
                View yearLineView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.year_text;
                TextView yearTextView = (TextView) mTrackInfoView.findViewById(
                        resId);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(mTrackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                resId = R.id.shoutcast_heading;
                View shoutcastHeadingView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.shoutcast_line;
                View shoutcastLineView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.shoutcast_text;
                TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(
                        resId);
                // The statistics block is non-empty only for streams with metadata; setTrackInfo
                // without metadata and the file callback both set it empty.
                if (mTrackInfoShoutcast != null &&
                        mTrackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(mTrackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                resId = R.id.description_heading;
                View descriptionHeadingView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.description_line;
                View descriptionLineView =
                        mTrackInfoView.findViewById(resId);
                resId = R.id.description_text;
                TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(
                        resId);
                if (mTrackInfoDescription != null &&
                        mTrackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(mTrackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Without a description text view, the scroll restore below is skipped as
                        // well.
                        return;
                    }
                    // The saved offset is restored only on this branch, when a description is
                    // shown.
                    resId = R.id.scrollview;
                    final ScrollView scroller =
                            (ScrollView) mTrackInfoView.findViewById(
                                resId);
                    if (scroller != null)
                    {
                        // Restore the saved scroll position.
                        Runnable scrollRunnable =
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, mTrackInfoScrollY);
                                }
                            };
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // before layout the ScrollView cannot reach the saved offset.
                        scroller.post(scrollRunnable);
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item comes from the Track info menu choice or from saved state. Live streams use
            // StreamInfoTask unless the same URL failed before; assets and files read their tags
            // through AssetInfoTask or FileInfoTask. Each task's callback ends in the info dialog.
            final AudioItem item = mTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Streaming metadata.
                    if (isNewTrackInfo(item.uri))
                    {
                        mTrackInfoItem = item;
                        MediaCallbacks.Listener callback =
                            new MediaCallbacks.Listener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata2 metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String streamUrl, int code)
                                {
                                    // A stream without a usable status page is not asked again.
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE ||
                                            code == StreamInfoTask.ERROR_NO_PAGE)
                                    {
                                        mLastBad7Html = streamUrl;
                                    }
                                }
                            };
                        // The task is kept in mTrackInfoTask so that cancelling the spinner or
                        // destroying the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        mTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // A stream whose URL failed before goes straight to the info dialog
                        // without statistics.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    // Audio asset or file metadata
                    mTrackInfoItem = item;
                    MetadataCallback callback =
                        new MetadataCallback()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                // Runs on the UI thread. The file's tags fill artist, album and
                                // year; without tags they stay empty.
                                removeDialog(3);
                                mTrackInfoTask = null;
                                mTrackInfoItem = null;
                                mTrackInfoTitle = item.title;
                                mTrackInfoArtist = (metadata != null ? metadata.artist : "");
                                mTrackInfoAlbum = (metadata != null ? metadata.album : "");
                                mTrackInfoYear = (metadata != null ? metadata.year : "");
                                mTrackInfoShoutcast = "";
                                mTrackInfoDescription = item.description;
                                mTrackInfoScrollY = 0;
                                mShowingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                    // Items from the app's assets are opened as file descriptors; anything else
                    // passes its uri to FileInfoTask as a path.
                    if (item.isAsset())
                    {
                        // Asset
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                        mTrackInfoTask = assetInfoTask;
                        try
                        {
                            String fullPath = item.uri;
                            // An asset path is prefixed with the playlist folder when one is set;
                            // without a loaded playlist no folder is used.
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fullPath = folder + "/" + fullPath;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the APK. The catch then opens the info dialog
                            // without tags.
                            AssetFileDescriptor afd =
                                    getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null)
                            {
                                Runnable failureRunnable =
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata2.empty());
                                        }
                                    };
                                mHandler.post(failureRunnable);
                            }
                        }
                    }
                    else
                    {
                        // File
                        FileInfoTask fileInfoTask =
                                new FileInfoTask(callback);
                        mTrackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to describe, the spinner is removed, the user is told so and the
                // error is logged.
                if (mHandler != null)
                {
                    Runnable failureRunnable =
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio193335.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                    mHandler.post(failureRunnable);
                }
                Analytics.logDetail("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for a null URL or for the one URL recorded in mLastBad7Html, true for any other. Only
     * one failed URL is remembered, so a second failing stream makes the first eligible again.
     */
    private boolean isNewTrackInfo(String url)
    {
        boolean newTrackInfo = false;
        if (url != null)
        {
            if (!url.equals(mLastBad7Html))
            {
                newTrackInfo = true;
            }
        }
        return newTrackInfo;
    }

    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (mPlaylist != null && mPlaylist.isValidIndex(position))
        {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries need only
            // their flags.
            if (mShowRingtoneMenu && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationMenu)
            {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmMenu)
            {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowContextShareAction)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track index from the item id. Each handled
     * group returns true, even when its flag or checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int audioItemId = item.getItemId();
        if (audioItemId == -1)
        {
            // Not one of our custom options.
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // The three sound cases share one path. Without the write-settings grant the user is
            // sent to the system settings screen first, and onActivityResult resumes with the
            // storage permission check; with the grant, storage permission is checked right away.
            case 1: // Ringtone
                {
                    if (mShowRingtoneMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, audioItemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(1, audioItemId);
                        }
                    }
                    break;
                }
            case 2: // Notification
                {
                    if (mShowNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, audioItemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(2, audioItemId);
                        }
                    }
                    break;
                }
            case 3: // Alarm
                {
                    if (mShowAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, audioItemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(3, audioItemId);
                        }
                    }
                    break;
                }
            // Builds plain share text from the chosen row's metadata and opens the system share
            // chooser flow with ACTION_SEND.
            case 4: // Share
                {
                    if (mShowContextShareAction)
                    {
                        Intent shareIntent = null;
                        if (mPlaylist != null)
                        {
                            AudioItem audioItem = mPlaylist.getItem(audioItemId);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // Empty text happens for an item with neither a title nor a uri.
                                if (nowPlayingText.length() == 0)
                                {
                                    // Fall back to the track label.
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            TrackLabels.getLabel(this, mCurrentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
            case 6: // Track info
                {
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(audioItemId);
                        if (audioItem != null)
                        {
                            mTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
            // Builds a play intent for AudioService with the track index, player type, playlist
            // id, the manager's preferences prefix, the title and a pending intent that reloads
            // the playlist file. It is wrapped in a PendingIntent that travels with the download
            // request as its auto-play intent. Live streams and items that are not downloadable
            // are skipped.
            case 11: // Download and play
                {
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(audioItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flag 0, a PendingIntent matching an existing one in component,
                            // action and code would be reused with its earlier extras.
                            int reqCode = RequestCodes.next();
                            Playlist autoPlayPlaylist = mPlaylist;
                            String reqTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.solsarix.bible.luther.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", audioItemId);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null)
                            {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
                                        autoPlayPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio193335_PlaylistManager.getPrefsPrefix());

                            if (reqTitle != null && !reqTitle.isEmpty())
                            {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", reqTitle);
                            }
                            Intent playlistLoadIntent = Audio193335_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio193335_playlist.json");
                            playIntent.putExtra(
                                    "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            playlistLoadIntent,
                                            0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, reqCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With a bound cache service the request is a direct call;
                                // otherwise an explicit DOWNLOAD intent carries the same uri and
                                // auto-play intent.
                                if (mAudioCacheService != null)
                                {
                                    // Download, then play through the pending intent.
                                    mAudioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent =
                                            new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent); // cache service
                                }
                                getEventCategory();
                                getString(R.string.Audio193335_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193335");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
            // Uses the same two routes as download-and-play, but without an auto-play intent.
            case 12: // Download
                {
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(audioItemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (mAudioCacheService != null)
                            {
                                mAudioCacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.solsarix.bible.luther.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.solsarix.bible.luther.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent); // cache service
                            }
                        }
                    }
                    break;
                }
            // Cancelling needs the bound cache service; there is no intent route for it.
            case 13:
                {
                    if (mPlaylist != null && mAudioCacheService != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(audioItemId);
                        if (audioItem != null)
                        {
                            mAudioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
            // Plays the chosen row in the same way as a tap on it.
            case 14: // Play
            case 15:
                {
                    playTrack(audioItemId);
                    getEventCategory();
                    getString(R.string.Audio193335_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193335");
                    break;
                }
            // Acts only when the service plays this list and the chosen row is its current item;
            // on any other row the choice does nothing.
            case 16: // Pause
                {
                    if (mAudioService != null && mPlaylist != null)
                    {
                        boolean serviceActivePlaylist =
                                mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        if (serviceActivePlaylist && mPlaylist.isCurrentIndex(audioItemId))
                        {
                            mAudioService.startPosition = 0; // Reset stall count tracking
                            mAudioService.setAutoResume(false);

                            startService(new Intent(
                                    mAudioService.getPauseAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                    }
                    break;
                }
            // Same guard as pause: only the current item of the active list can be stopped from
            // its row.
            case 17: // Stop
                {
                    if (mAudioService != null && mPlaylist != null)
                    {
                        boolean serviceActivePlaylist =
                                mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        if (serviceActivePlaylist && mPlaylist.isCurrentIndex(audioItemId))
                        {
                            mAudioService.startPosition = 0; // Reset stall count tracking
                            mAudioService.setAutoResume(false);

                            startService(new Intent(
                                    mAudioService.getStopAction(), null,
                                    this,
                                    mAudioService.getClass()));
                        }
                    }
                    break;
                }
            // For the current item of the active list, the player seeks to 0 and the stored
            // progress is cleared. For any other row only the stored progress is cleared, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18: // Reset playback position
                {
                    if (mAudioService != null && mPlaylist != null)
                    {
                        boolean serviceActivePlaylist =
                                mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        boolean changed = false;
                        if (serviceActivePlaylist && mPlaylist.isCurrentIndex(audioItemId))
                        {
                            mAudioService.startPosition = 0; // Reset stall count tracking
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null)
                            {
                                mAudioCacheService.setItemProgress(mPlaylist.getItemUri(audioItemId), 0);
                            }
                            changed = true;
                        }
                        else if (mAudioCacheService != null)
                        {
                            mAudioCacheService.setItemProgress(mPlaylist.getItemUri(audioItemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter =
                                mRecyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            // A direct call when the cache service is bound, otherwise an explicit DELETE intent
            // with the item's uri.
            case 19: // Delete download
                {
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(audioItemId);
                        if (audioItem != null)
                        {
                            if (mAudioCacheService != null)
                            {
                                mAudioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent =
                                        new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent); // cache service
                            }
                        }
                    }
                    break;
                }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Reached by every handled group; only an item id of -1 or an unknown group goes to the
        // base class.
        return true;
    }

    /**
     * -1 for either colour means keep the current one: the background is left alone, and the icon
     * colour is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int newBgColor, int newIconColor)
    {
        if (newBgColor != -1)   // Signal to not set color
        {
            mBackgroundColor = newBgColor;
            LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(mBackgroundColor);
            }
        }
        applyThemeColors(newIconColor);
    }

    /**
     * Resolves the icon colour (the given one, or the toolbar theme's text colour) and an accent
     * colour (the theme's secondary colour based on the icon colour), then tints buttons, times
     * and title with the icon colour and the two indicators with the accent. If the theme cannot
     * be resolved, mIconColor keeps its previous value. updateShuffleIndicator and
     * updateRepeatIndicator later recolour the indicators by mode.
     */
    private void applyThemeColors(int newIconColor)
    {
        if (newIconColor == -1)
        {
            int controlsThemeRes = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);
            if (controlsThemeRes != 0)
            {
                newIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this,
                        controlsThemeRes));
                mIconColor = newIconColor;
            }
        }
        else
        {
            mIconColor = newIconColor;
        }
        mAccentColor = mIconColor;
        int accentThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0)
        {
            mAccentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, accentThemeRes),
                    mIconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView =
                (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(mIconColor);
        }
        TextView currentTimeTextView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(mIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(mIconColor);
        }
    }

    /**
     * Keeps or removes the share and refresh items according to their flags. When
     * startProgressAction ran before the menu existed, mProgressStarted is true and the progress
     * is started here on the new refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (mShowShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action mRefreshMenuItem is nulled, so the progress helpers only track
        // the flag.
        if (mNeedRefreshAction)
        {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressStarted)
            {
                startProgressAction();
            }
        }
        else
        {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks on, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu =
                    shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedMenuItemId;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        selectedMenuItemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        selectedMenuItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeMenuItem =
                        shuffleModeSubMenu.findItem(
                                selectedMenuItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu =
                    repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedMenuItemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        selectedMenuItemId =
                                R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMenuItemId =
                                R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selectedMenuItemId =
                                R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem =
                        repeatModeSubMenu.findItem(
                                selectedMenuItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set returnValue are consumed here. The shuffle items leave it false after
     * applying the mode, so the base class also sees them, and the repeat items act only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // With a prepared service, the text is its now-playing text wrapped in listening_to,
            // plus the current item's shareable uri. Otherwise it is built from our list's current
            // item. Example: now-playing "Song" with a shareable item gives the listening_to text
            // for "Song", a space, then the uri.
            case R.id.share:
                String intentText = "";
                if (mAudioService != null &&
                        mAudioService.isPrepared())
                {
                    String nowPlayingText =
                            mAudioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(
                                            R.string.no_track)))
                    {
                        intentText = getString(
                                R.string.listening_to,
                                nowPlayingText);
                    }
                    AudioItem audioItem =
                            mAudioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (intentText.length() > 0)
                        {
                            intentText += " ";
                        }
                        intentText += audioItem.uri;
                    }
                }
                else if (mPlaylist != null &&
                        mPlaylist.getCurrentIndex() != -1)
                {
                    // Build now-playing text from current playlist item.
                    AudioItem audioItem =
                            mPlaylist.getCurrentItem();
                    intentText = buildNowPlayingText(audioItem);
                }
                // Empty text, as with no prepared service and no current item, falls back to a
                // label from TrackLabels.getLabel wrapped in listening_to.
                if (intentText.length() == 0)
                {
                    // Fall back to the track label.
                    intentText = getString(R.string.listening_to,
                            TrackLabels.getLabel(
                                    this, mCurrentIndex));
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        intentText);
                startActivity(shareIntent);
                returnValue = true;
                break;
            case R.id.stop:
                if (mAudioService != null)
                {
                    startService(new Intent(
                            mAudioService.getStopAction(), null, this,
                            mAudioService.getClass()));
                }
                returnValue = true;
                break;
            // The scroll position is saved first because refreshPlaylistView restores from it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Audio193335_activity_title);
                Analytics.trackEvent("Audio", "Refresh",
                        "Audio193335");
                Analytics.logDetail("Audio", "Refresh", null);
                returnValue = true;
                break;
            // The toolbar shuffle choices pass no status, so no toast is shown; the indicator
            // button's toggle does show one.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices without a playlist do nothing and fall through to the base class.
            case R.id.repeat_mode_off:
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
        }
        return returnValue || super.onOptionsItemSelected(item);
    }

    /**
     * Records the pending type and index first so the permission callbacks can finish the work.
     * With storage permission already held, it sets the sound at once and clears them. Otherwise
     * it requests the permission, after a rationale dialog when the platform says one is due. The
     * type id doubles as the request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void ensureStoragePermission(int typeId, int trackIndex)
    {
        mPendingRequestCode = typeId;
        mPendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            switch (typeId)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
        }
        else
        {
            // After the rationale, the request uses mPendingRequestCode, which still holds typeId
            // unless the dialog was declined or cancelled.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it.
                DialogInterface.OnClickListener handler =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193335.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        handler,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeId);
            }
        }
    }

    /**
     * Asks the user to confirm, then opens the system screen that lets this package modify system
     * settings; the outcome comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     * Declining or cancelling clears the pending request.
     */
    private void ensureWriteSettingsPermission(int typeId, int trackIndex)
    {
        mPendingRequestCode = typeId;
        mPendingTrackIndex = trackIndex;
        // Ask the user to allow this app to modify system settings.
        DialogInterface.OnClickListener handler =
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its entry.
                        requestIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(requestIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                handler,
                cancelListener);
    }

    /**
     * Checks external storage, then a playlist, then a valid index and item, then that it is not a
     * live stream, toasting the reason at the first failure; a ringtone also needs telephony. The
     * work itself goes to SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int audioItemId, int type)
    {
        if (isExternalStorageMounted())
        {
            if (mPlaylist != null)
            {
                AudioItem audioItem = null;
                if (mPlaylist.isValidIndex(audioItemId))
                {
                    audioItem = mPlaylist.getItem(audioItemId);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds reach this point without telephony; only a
                        // ringtone needs it.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        setRingtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent); // Set Ringtone Service
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3 that stand for sound types.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Request codes 1 to 3 are the sound types from ensureStoragePermission; a grant sets the
     * pending track as that sound. The pending state is cleared in every case, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * The grant is checked with canWriteSettings rather than read from resultCode. If it is held
     * and a request is pending, the flow continues with the storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (mPendingRequestCode != -1 && mPendingTrackIndex != -1)
                    {
                        ensureStoragePermission(mPendingRequestCode, mPendingTrackIndex);
                    }
                }
                else
                {
                    mPendingRequestCode = -1;
                    mPendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the accent colour; SHUFFLE keeps the current icon
     * and tints it with the icon colour. Any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = mAccentColor;
                    break;
                case SHUFFLE:
                    color = mIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF draws the repeat icon in the accent colour, ALL_TRACKS the same icon in the icon colour,
     * and ONE_TRACK the repeat-one icon in the icon colour; other values are drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally a no-op.
    }

    /**
     * Only expandable lists are synced again when the activity comes back. A manager status of
     * EXPANDED starts a fresh expansion, and SAVED loads the file with a one-day maximum age; any
     * other status does nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mPlaylistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio193335_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sets up the control bar, the list and the ad banner, restores dialog and menu state, then
     * obtains a playlist. If the manager is not loading, an expandable list is requested from the
     * saved file (expanded if that fails) and a plain list is built inline. If the manager is
     * already loading, only the flags and, while expanding, the progress indicator are restored.
     * Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193335_activity_title);

        ViewStub musicControlsViewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. The buttons
            // are looked up after inflation because they live in that layout.
            musicControlsViewStub.setInflatedId(View.NO_ID); // No id
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null)
            {
                // If inflation yields no view the stub is hidden, and the button lookups below
                // find nothing and are skipped.
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (mPlayButton == null)
        {
            mPlayButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null)
        {
            mPauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
        {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
        {
            repeatModeButton.setOnClickListener(this);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of the list itself when items change.
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // True when the recreated activity was showing track info or still fetching it; such a
        // recreation asks for the saved playlist with max age 0 instead of a day.
        boolean gettingInfo = false;

        if (savedInstanceState != null)
        {
            mShowingTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            gettingInfo = mShowingTrackInfo;
            mLastBad7Html =
                    savedInstanceState.getString(
                            "LastBad7Html");
            mTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            if (mTrackInfoItem != null)
            {
                gettingInfo = true;
            }
            mTrackInfoTitle =
                    savedInstanceState.getString(
                            "TrackInfoTitle");
            mTrackInfoAlbum =
                    savedInstanceState.getString(
                            "TrackInfoAlbum");
            mTrackInfoArtist =
                    savedInstanceState.getString(
                            "TrackInfoArtist");
            mTrackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            mTrackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            mTrackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            mTrackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            mStatusText =
                    savedInstanceState.getString(
                            "StatusText");
            if (mStatusText != null)
            {
                setTrackTitle(mStatusText);
            }
            mProgressStarted =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            mNeedRefreshAction =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            mPlaylistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Saved state wins over the intent, so a rotation does not replay the intent's track
            // once it has been consumed; a consumed request was saved as -1.
            mAutoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        // By default, we don't try to autoplay when we get the playlist.
        mAutoPlayPending = false;

        // Checking isLoading keeps a recreation during a load from sending a second request.
        if (!Audio193335_PlaylistManager.isLoading(this))
        {
            mPlaylistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio193335_track_types,
                            R.array.Audio193335_track_files);
            if (mPlaylistExpandable)
            {
                // Since we're expanding, we need the refresh button.
                mNeedRefreshAction = true;
                // Loading is tried first; PLAYLIST_NOT_LOADED then triggers the expansion.
                requestPlaylistLoad(
                        (!mShowingTrackInfo && !gettingInfo) ?
                                DateUtils.DAY_IN_MILLIS :
                                0L);
            }
            else
            {
                // A plain list is built synchronously from the four track arrays, with the same
                // name and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193335/playlist_60";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio193335_track_files,
                        R.array.Audio193335_track_titles,
                        R.array.Audio193335_track_descriptions,
                        R.array.Audio193335_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                mPlaylist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The flags are recomputed only on a first creation; a recreation keeps the saved
            // ones.
            if (savedInstanceState == null)
            {
                // This is first creation. Decide whether list can be expanded.
                mNeedRefreshAction = mPlaylistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio193335_track_types,
                                R.array.Audio193335_track_files);
            }
            if (Audio193335_PlaylistManager.isExpanding(this))
            {
                // Expanding or loading from scratch. Start progress animation.
                startProgressAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(
                        R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            mLastRotation = display.getRotation();
        }

        // -1 derives the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * On a background thread, brings the cache service's record for every track in line with the
     * files on disk and with the player's state, then redraws the list if anything changed. It
     * reads the activity's fields through its activity reference, stops between items once
     * cancelled, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio193335 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && activity.mAudioCacheService != null)
            {
                // With caching off, every downloaded record counts as missing its file.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, the current item of the active list is marked PLAYING, STREAMING
                // or PAUSED, and any other item left in PLAYING or STREAMING becomes STOPPED.
                // Without a service only the downloaded flags are fixed.
                if (activity.mAudioService != null)
                {
                    boolean activePlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // For an inactive list the current item does not matter, because every use of
                    // isCurrent is combined with activePlaylist.
                    AudioItem currentItem = activePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.mAudioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone, or whose
                                // caching is off, loses the flag. A record in DOWNLOADED state
                                // without the flag gains it if the file exists and drops to NONE
                                // if not. Example: caching on, file present, state DOWNLOADED and
                                // flag false give flag true.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.mAudioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.mAudioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.mAudioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when they are downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.mAudioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isCurrent))
                                {
                                    // A record still marked playing or streaming for an item that
                                    // is not the service's current one is set to STOPPED.
                                    activity.mAudioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is written on every pass; a player that is
                            // neither playing nor paused leaves the record as it is.
                            if (activePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.mAudioService.isPlaying())
                                {
                                    if (activity.mAudioService.isStreaming())
                                    {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.mAudioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.mAudioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above; records already consistent reach
                    // continue and do not set changed.
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.mAudioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.mAudioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.mAudioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null)
            {
                AudioCacheService service = activity.mAudioCacheService;
            }
            // Returned boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread, where the adapter may be touched; the list is redrawn only
            // when a record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
