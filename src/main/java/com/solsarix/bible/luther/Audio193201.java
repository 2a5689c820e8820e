/*
 * Runs the audio player screen for one set of tracks: it lists them in a RecyclerView, drives
 * playback through AudioService and tracks downloads through AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service and receiver fields are meant to be used between those two calls. The playlist is
 * built straight from resource arrays or, when expandable, comes from Audio193201_PlaylistManager,
 * which loads or expands it in a service and reports back by broadcast. Both paths end in
 * setupAdapter, which, together with onServiceConnected, hands the list to the player and performs
 * any requested auto-play. Shuffle and repeat modes persist in shared preferences and are copied
 * onto both this screen's and the service's playlist. Context-menu items lead to ringtone setting
 * after permission checks, sharing, caching actions and a track-info dialog filled by background
 * tasks.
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
 * The activity is its own OnClickListener for every player button, dispatching by view id in
 * onClick, and it also serves PlaylistAdapter as both the row click listener and the row
 * context-menu creator.
 */
public class Audio193201 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so every instance of this screen asks the same gate; shouldShowAds queries it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Holds the last text passed to setTrackTitle, whether or not a title view existed. Several
     * checks compare it with the no_track string to decide whether a new title may overwrite it,
     * and it is saved across recreation under STATUS_TEXT_KEY.
     */
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * seekBar and titleView are set back to null in onStop and looked up again on demand, so code
     * that uses any of these cached views either checks for null or fetches the view again with
     * findViewById.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * bindRequested is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound, so onStart, which checks both flags, does not bind a second time while a
	 * connection is still on its way.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
    private boolean serviceBound = false;

	/**
	 * Cancelled with interruption and set to null in onStop.
	 */
	private CacheSyncTask cacheTask;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The list this screen shows. The PlaylistManager broadcasts replace it with the manager's
	 * instance, and syncPlayer replaces it with the service's instance when both describe the same
	 * list, so other code must not hold on to an old reference.
	 */
	private Playlist playlist;

    private PendingTask trackInfoLoader;

    /**
     * True when the track resources call for expansion through Audio193201_PlaylistManager; it
     * decides whether onStop saves, onRestart reloads and, through needRefreshAction, whether the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of setupAdapter and onServiceConnected finds both a playlist and a
     * service starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean expandPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the refresh item should show its expanded action view. startRefreshAnimation leaves
	 * it true only when the menu item does not exist yet, so onCreateOptionsMenu can start the
	 * animation later; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshItem;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no description of the
     * track is available.
     */
    int currentIndex = -1;
    /**
     * Carry a ringtone request across the write-settings and storage permission steps: the type
     * code (1 ringtone, 2 notification sound, 3 alarm sound) and the row position. A value of -1
     * in either means nothing is pending, and every exit path sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new mode message replaces the text
     * of the toast already showing instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * applyThemeColors, which onCreate calls as its last step, sets both colours; primaryColor
     * tints the buttons, texts and active indicators, accentColor the inactive indicators.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int backgroundColor;

    /**
     * These flags decide which items onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; as initialized only sharing and the share action are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    //
    // Callbacks
    //

    @Override
    public final String[] getActivityClasses()
    {
        // Hands the base activity the class names listed in the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int bkColor, int fgColor)
    {
        // A bkColor of -1 leaves the background alone; fgColor is still passed on, and
        // applyThemeColors treats -1 as a request to take the colour from the toolbar theme.
        if (bkColor != -1)
        {
            backgroundColor = bkColor;

            // After onCreate inflates the controls stub, this id may no longer resolve, so the
            // lookup is checked for null.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return Audio193201.adGate.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193201_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Adds the content banner inside contentAdLayout after the base class has loaded its own
        // ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	// ============================================================
	// Broadcast receivers
	// ============================================================
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives AudioService broadcasts; registered with the local broadcast manager in onStart
		 * and removed in onStop, so it only runs while the screen is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Broadcasts about some other playlist that the service is playing are ignored, so the
            // controls only ever reflect this screen's own list.
            if (!isPlayingPlaylist())
            {
                return;
            }

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name the enum lacks and
				// NullPointerException when the STATE extra is missing, so the service must always
				// send a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                case Stopped :
                    // The field may not have been looked up yet, so it is fetched here before the
                    // bar is reset to the start.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A stopped player blanks the title, except when the title already shows the
                    // no_track text, which is left in place.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Paused :
                    updatePlayPauseButtons(false);
                    // While paused, titleBlinker toggles the current-time view between visible and
                    // invisible; the elapsed time blinks, not the title text.
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                    break;

                case Playing :
                    // updateProgressUi also sets the seek bar maximum from the duration and starts
                    // the once-a-second progressUpdater while the service reports playing.
                    updateProgressUi(); // Start updating seek bar
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                // While a track is being prepared, the service's now-playing text becomes the
                // title and the position resets to 0:00; the pause button is shown already.
                case Preparing :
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

                default:
                    break;
                }


				// Update currently playing indicator
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws all rows so the row marked as playing follows the
                // service's current track.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
			{
				// A position update is dropped while seekBar has not been looked up; the time text
				// is then left unchanged as well.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A stopped player whose title shows
                // real text gets an empty title instead, matching the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
			}
			else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title with their message; an error broadcast without
				// a message changes nothing.
				String text = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (text != null)
                {
    				setTrackTitle(text);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist,
		 * expandPlaylist and savePlaylist send to Audio193201_PlaylistManager.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Decided before the playlist field is replaced: the player follows the new list
                // only when it has no list or is on the same list as the old one, so a service
                // busy with another list is left alone.
                boolean syncPlayer = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are copied onto the loaded playlist below, so loading a saved
                // list never changes the shuffle or repeat setting the user has chosen.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager passes its result through a static field rather than through the
                // broadcast intent; a null result leaves the screen unchanged.
                Playlist p = Audio193201_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // setServicePlaylist keeps the playing track selected in the new instance
                    // before the adapter is pointed at it.
                    setServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is sent back to the manager for saving through the
                    // same SAVE request onStop uses.
                    savePlaylist();

                    // When the player was on the old list, it is moved onto the new instance, and
                    // startPosition is reset to 0 every time the player receives a list here.
                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressUi();
                    // A paused player restarts the time blink, because the list swap does not
                    // produce a STATE_CHANGED broadcast.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // There is no saved playlist, so expand it now.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Handles an expanded list the same way as a loaded one, except that nothing is
                // saved here, since expandPlaylist asks the manager to save after expanding.
                boolean syncPlayer = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist p = Audio193201_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    setServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
			}
			else if ("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
			else if ("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.ERROR".equals(action))
			{
                // The STATUS extra names a PlaylistStatus constant and valueOf throws for any
                // other name; only ERROR_EXPANDING stops the refresh animation, and other errors
                // leave it as it is.
                String playlistStatus = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
			}
		}
	}

	// ============================================================
	// Service connections
	// ============================================================

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// serviceBound is set even if the binder's reference yields null; the code below checks
		// audioService itself before using it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

            // Now that the service is known, the seek bar, times, title and buttons are rebuilt
            // from its state.
            updateProgressUi();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Whichever of this callback and setupAdapter runs second performs the auto-play. A
            // requested track plays only under the stopped/paused check that setupAdapter applies.
            if (playlist != null && audioService != null)
            {
                // syncPlayer runs before any auto-play so that playTrack works with the list the
                // service and this screen now share.
                syncPlayer();

                // Example: opened with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is paused on this same list, nothing starts and the paused
                // track stays. Either way autoPlayIndex returns to -1, so it is acted on once.
                if (autoPlayIndex >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    expandPending = false;
                }
                else if (expandPending)
                {
                    playTrack(0);
                    expandPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};

    /**
     * Reconciles this screen's playlist with the service's. A service with no list or an empty
     * list receives ours; a service holding the same list makes ours point at its instance, so
     * both share current index and state; a service on a different non-empty list is left alone.
     */
    private void syncPlayer()
    {
        boolean matchesCurrent;

        if (playlist == null || audioService == null)
        {
            return;
        }

        // Both fields are checked first, so calling this before the service connects or before the
        // playlist exists does nothing.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
        }
        else
        {
            // isSamePlaylist compares lists, not instances, which is why the adopted service
            // instance can differ from the one this screen built.
            matchesCurrent = playlist.isSamePlaylist(serviceList);
            if (matchesCurrent)
            {
                // Take over the service's instance of this playlist
                playlist = serviceList;

                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The adapter is pointed at the adopted instance so the rows show the service's
                // current index.
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(serviceList);
                }
            }
        }
    }

    /**
     * Gives the service a new playlist object without losing the playing track. The service's list
     * is compared with the playlist field, which both callers have already set to newPlaylist; a
     * service on some other list is left untouched by the early return. Otherwise newPlaylist
     * receives the service's player state and is installed, with startPosition reset to 0.
     */
    private void setServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (! serviceList.isIdentical(playlist))
                {
                    if (! serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the playing track over to the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service list's current index is kept when it still holds the item the
                    // service is playing. Example: index 4 holding the current item sets
                    // newPlaylist to 4; if the index is -1 or holds another item, the current item
                    // is looked up in newPlaylist by item, then by uri.
                    if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise, for example when the lookup
                    // returns -1, newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state onto the list; saveScrollPosition later stores its
                // name.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list, so a service without a list receives
            // newPlaylist as well.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

	/**
	 * Connection to AudioCacheService. On connect it selects the cache file named audio_cache.dat
	 * and calls mergeAndDelete with this screen's own cache file name; many context-menu actions
	 * call the bound service directly and fall back to intents while it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193201_cache.dat");
        }

        @Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

            // Cleared together with the flag when the cache service goes away.
            trackInfoLoader = null;
        }
	};

	/**
	 * The runnable handed to BlinkTimer flips the current-time view between visible and invisible
	 * on each run; stopTitleBlink stops the timer and makes the view visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		private boolean titleVisible = false;

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the UI thread, so work posted to it from task
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service: it sets the seek bar and time text, then reposts itself after 1000 ms
	 * through seekBar only while the service is playing, so the loop ends on its own when playback
	 * pauses or stops.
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
    				int position = audioService.getCurrentPosition();
    				// A position of -1 goes to setProgress unchanged, which SeekBar clamps to 0,
    				// and the time text shows 0:00.
    				if (position != -1)
    				{
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
                        seekBar.setProgress(position);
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
	 * Builds the screen: inflates the control strip, wires the buttons and the list, restores
	 * saved state, reads the auto-play request, then obtains the playlist either by asking the
	 * manager to load it or by building it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio193201_activity_title);

        // The controls live in a ViewStub; setInflatedId(NO_ID) makes the inflated view keep the
        // id from the layout's own root, so later lookups by the button ids find the inflated
        // views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and the two indicator buttons are not cached; their click handling is chosen
        // by id in onClick.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

		// The layout must contain R.id.recycler: playlistView is used here and in several later
		// methods without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        // These record whether a track-info dialog was open or a track-info fetch was under way
        // before recreation; either one makes loadPlaylist below pass a maxAge of 0 instead of a
        // day.
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrack7Html = false;

		if (savedInstanceState != null)
		{
            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            // The item of a fetch that was under way; onPrepareDialog reads it again when the
            // progress dialog is prepared.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            wasGettingTrack7Html = pendingTrackItem != null;

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // The last status text goes straight back into the title view so the screen doesn't
            // flash the no-track text.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

			// START_PROGRESS_WHEN_READY_KEY stores refreshAnimating, so an animation still waiting
			// for its menu item resumes when the menu is created.
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // After recreation the saved AutoPlayTrack takes precedence over the intent extra.
            // Because the index is reset to -1 once acted on and that -1 is saved, a track that
            // was already auto-played does not play again on rotation.
            autoPlayIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so no new request starts here. On a fresh start the expandable flags are
        // computed now; after recreation they came from the bundle.
        if (Audio193201_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193201_track_types, R.array.Audio193201_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh spinner is shown only for an expansion, not for a load.
            if (Audio193201_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Not busy: an expandable list is loaded from its saved file, and PLAYLIST_NOT_LOADED
            // leads to expandPlaylist; a fixed list is built right away below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193201_track_types, R.array.Audio193201_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Use a saved playlist only if it is less than a day old, unless track info was being shown.
                loadPlaylist(wasShowingTrackInfo || wasGettingTrack7Html ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Fixed playlist: build it straight from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and id match those used in expandPlaylist, and the modes come from
                // preferences.
                builder.name = "Audio193201/playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio193201_track_files,
                              R.array.Audio193201_track_titles,
                              R.array.Audio193201_track_descriptions,
                              R.array.Audio193201_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                setupAdapter();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
			lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }
    private int lastRotation = -1;
    private int autoPlayIndex = -1;

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as having a radio when the TelephonyManager is missing or reports any phone
     * type other than PHONE_TYPE_NONE; only a confirmed PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellularRadio = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellularRadio;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read from PodcastPreferences each time the screen starts.
        streamingMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already waiting for a connection; onStop clears both
		// flags, so each start after a stop binds again.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action and player type 0 ride on the bind intent; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver field is null after onStop, so each receiver is registered once per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Rebuilds the controls from whatever audioService holds now; onServiceConnected rebuilds
        // them again once the connection arrives.
        updateProgressUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
    }

	@Override
	public void onPause()
	{
		super.onPause();

        // On every pause the list's scroll position is stored, together with the playlist's player
        // state and current track.
        saveScrollPosition();

		retainingInstance = false;
    }
    
    /**
     * Only for an expandable playlist: if the manager's stored status is EXPANDED the list is
     * expanded again, if SAVED the saved copy is reloaded when under a day old, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio193201_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding.
		if (playlistExpandable && ! Audio193201_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
        }

        // bindsMade captures bindRequested before it is cleared, so the cache connection below is
        // also unbound when a bind was requested but the cache service hasn't connected yet.
        boolean bindsMade = bindRequested;
        if (serviceBound || bindsMade)
        {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || bindsMade)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Receivers are removed here and recreated in onStart, which keeps broadcasts from
		// reaching a stopped screen.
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
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// These cached views are dropped so that they are looked up again after the screen
		// restarts.
		titleView = null;
		seekBar = null;

        // Collapses the refresh action view and clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels a running track-info task, drops the pending item and the service reference, and
     * stops the blinker before the base class tears down.
     */
    @Override
	public void onDestroy()
	{
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

		if (titleBlinker != null)
			titleBlinker.stop();

		super.onDestroy();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The track-info scroll offset is taken from the
     * dialog's ScrollView only while the dialog shows; otherwise the key is absent and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved every time, so a -1 written after an auto-play stops the intent's request from
        // repeating after recreation.
        outState.putInt("AutoPlayTrack", autoPlayIndex);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
	}

    // ============================================================
    // Playlist
    // ============================================================
	
    private SharedPreferences getPrefs()
    {
        // A private preference file holding PLAYLIST_MODE and REPEAT_MODE; scroll position uses
        // the activity's own getPreferences file instead.
        SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * True only when the service exists and its list is the same list as this screen's by
     * isSamePlaylist; many UI updates and all service broadcasts are skipped when it is false.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return playingPlaylist;
    }

    /**
     * Sends the playlist to the manager to be written to Audio193201_playlist.json; PLAYLIST_SAVED
     * comes back when it is done.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193201.PlaylistManager.action.SAVE", null, this, Audio193201_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193201_playlist.json");

        // The list is handed over through the manager's static setter before the SAVE intent
        // starts the service, so the service finds it when it handles the request.
        Audio193201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean animationPending = false;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
        else
		{
			animationPending = true;
		}

		// False once the animation has actually started, true only while it still waits for the
		// menu item.
		refreshAnimating = animationPending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

    /**
     * statusText is updated even when no title view exists yet, so later checks and saved state
     * see the newest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Both time setters look the view up on first use and ignore the call when the layout lacks
     * it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

	/**
	 * The blinker is stopped only when the time view is known, and the view is then forced
	 * visible, because a blink may have left it hidden.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null)
		{
			if (currentTimeView != null)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and the service
	 * is on this playlist, so a service playing another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
        boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * Rebuilds the controls from the service. With the service on this playlist the seek bar is
	 * enabled and, once the player is prepared, takes the duration as its maximum and the position
	 * as progress; otherwise everything resets to 0:00, the no_track title and a disabled bar.
	 */
	private void updateProgressUi()
	{
		// Always looked up again, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
                seekBar.setEnabled(true);
    
                // Before the player is prepared the bar sits at 0 with its previous maximum.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real status
                    // is showing, so an error message set earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the polling loop only while playing; the runnable reposts itself
                    // after that.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
    			{
                    seekBar.setProgress(0);
                }
    
				// The listener is installed again on every call to this method.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service is on this list; the
						// updater's own setProgress calls arrive with fromUser false and cause no
						// seek.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
							// The time text follows the drag even when no seek happens.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
		
				updatePlayPauseButtons(audioService.isPlaying());
            }
            else
			{
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // All rows redraw so no row stays marked as playing.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                   adapter.notifyDataSetChanged();
                }
            }
        }
	}

	/**
	 * Makes position the playlist's current track, then asks the service to play it with a
	 * play-action intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at
	 * position or there is no service, though the playlist's current index has already changed.
	 */
	private void playTrack(int position)
	{
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            // The service receives this playlist before the intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so setTrackTitle looks the view up again.
            titleView = null;

            // If the connection is gone, the same play intent is used to bind again; otherwise the
            // controls are refreshed at once.
            if (! serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
	}

	/**
	 * Asks the manager to fill a playlist from the four resource arrays and save it to
	 * Audio193201_playlist.json afterwards; the result arrives as PLAYLIST_EXPANDED, or ERROR with
	 * status ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193201_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193201/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist p = builder.build();

        // The playlist, built without adding tracks but with the same name, id and modes as the
        // fixed list, is handed to the manager before its service starts.
        Audio193201_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193201_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193201_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193201_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193201_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193201_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

	/**
	 * maxAge is in milliseconds: onCreate passes 0 or a day and onRestart a day. The manager
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193201.PlaylistManager.action.LOAD", null, this, Audio193201_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193201_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist; the activity
     * is passed in three callback roles. It then restores the saved scroll position and, when the
     * service is already connected, performs any pending auto-play with the same checks as
     * onServiceConnected.
     */
    private void setupAdapter()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193201));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every call, including after a refresh, so the list returns to the position saved
        // in onPause or before refreshing.
        restoreScrollPosition();

        // Example: AutoPlayTrack 2 with the service paused on a different list plays track 2 here;
        // paused on this list, nothing starts. The request is consumed either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean differentPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                expandPending = false;
            }
            else if (expandPending)
            {
                boolean differentPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry, any other shuffle mode the on entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = subMenu.findItem(id);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK : id = R.id.repeat_mode_single; break;
                case ALL_TRACKS : { id = R.id.repeat_mode_all; } break;
                default: break;
                }
                MenuItem selected = subMenu.findItem(id);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ============================================================
	// Options menu stuff
	// ============================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, pins share as an always-visible action or removes it, and keeps
		// refresh only when needRefreshAction; the refresh item is remembered so the animation
		// methods can expand and collapse it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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
				
        if (needRefreshAction)
        {
			refreshItem = menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts now that its item does.
			if (refreshAnimating)
            {
				startRefreshAnimation();
			}
		}
        else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        // The base class's createOptionsMenu supplies the return value.
        return super.createOptionsMenu(inflater, menu);
	}

    // ============================================================

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each item's id is the row position and its group id the action, as
        // onCreateItemContextMenu adds them: 1 to 3 set ringtone, notification or alarm sound, 4
        // shares, 6 shows track info; groups 11 to 19 cover download, playback and cache actions.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            case 1 : // Ringtone
            {
                // Write-settings access is checked first, then storage; requestStoragePermission
                // performs the change once both are granted.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    }
                    else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                }
            } break;
            case 2 : // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            } break;
            case 3 : // Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            } break;
            case 4:
            {
                if (shareEnabled)
                {
                    // Example: a title "A" with artist "B" and no album or year gives listening_to
                    // around "A (B)"; when describeItem returns an empty text, the label from
                    // TrackLabels is shared instead.
                    Intent intent = null;
                    String shareText = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            } break;
            // showDialog calls onPrepareDialog, which starts the fetch for pendingTrackItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;
            // Download and play: builds a PLAY intent for AudioService naming the track index,
            // playlist id, manager prefs name and title, plus a pending LOAD intent for the saved
            // playlist, then gives the cache service the resulting PendingIntent with the
            // download. Live streams and items that cannot be downloaded are skipped.
            case 11 :
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (! audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next(); with
                            // flags 0 and a code already in use, the system would return the
                            // existing PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            int flags = 0;
                            PendingIntent pi = null;

                            Playlist p = playlist;
                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (p != null)
                            {
                                intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193201_PlaylistManager.getPrefsName());
                            if (trackTitle != null && ! trackTitle.isEmpty())
                            {
                                intent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio193201_PlaylistManager.createLoadIntent(this, "Audio193201_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            pi = PendingIntent.getService(this, requestCode, intent, flags);

                            if (pi != null)
                            {
                                // The bound service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set to true.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pi);
                                }
                                else
                                {
                                    intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getString(R.string.Audio193201_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193201");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } break;
            // Download only: AUTOPLAY is false on the intent path, and the bound path calls
            // startDownload.
            case 12 :
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (! audioItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
            } break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13 :
            {
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            } break;
            // Both groups play the row and count a play event.
            case 14 :
            case 15 :
            {
                playTrack(position);

                getAnalyticsEvent();
                getString(R.string.Audio193201_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193201");
            } break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16 :
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case 17 :
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // Resets the row's saved progress in the cache to 0; for the current track of the
            // playing list the player also seeks to 0. Rows redraw only when something was reset.
            case 18 :
            {
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String id = playlist.getItemUri(position);
                            cacheService.setItemProgress(id, 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            String id = playlist.getItemUri(position);
                            cacheService.setItemProgress(id, 0);
                            refresh = true;
                        }
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // while it is not bound.
            case 19 :
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
            } break;
            default:
                // Group ids not listed above, and any item id of -1, go to the base class, whose
                // answer is returned.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, asks the user, and on OK opens the system write-settings screen
     * for this package with request code 50, where onActivityResult continues. Cancel, the
     * negative button or dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestType = requestCode;
        pendingRequestIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int which)
                              {
                                  switch (which)
                                  {
                                  case Dialog.BUTTON_POSITIVE:
                                  {
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                      startActivityForResult(intent, 50);
                                  }
                                      break;

                                  default:

                                      pendingRequestType = -1;
                                      pendingRequestIndex = -1;
                                      break;
                                  }

                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialogInterface)
                              {
                                  pendingRequestType = -1;
                                  pendingRequestIndex = -1;
                              }
                          });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For code 50 the grant is read again with canWriteSettings rather than from resultCode; if
     * granted, the pending request moves on to the storage step, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:

            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step before setTrackAs. With storage write already granted it acts at once and clears
     * the pending fields; otherwise it asks, through a rationale dialog when the platform advises
     * one, using the ringtone type code as the permission request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        pendingRequestType = requestCode;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                case Dialog.BUTTON_POSITIVE :

                                    // pendingRequestType was set to requestCode above, so the
                                    // dialog path asks with the same code as the direct path.
                                    ActivityCompat.requestPermissions(
                                            Audio193201.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType
                                    );

                                    break;

                                default :

                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
			{
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // Type code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
            // other code does nothing.
            switch (requestCode)
            {
            case 1: setTrackAs(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setTrackAs(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 map to ringtone types and pendingRequestIndex gives the row; a denial
     * or an empty result leaves the tone unchanged. The pending fields are cleared after every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int ringtoneType = -1;

        switch (requestCode)
        {
        case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
        case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
        case 3: ringtoneType = RingtoneManager.TYPE_ALARM; break;
        default: break;
        }

        switch (requestCode)
        {
        case 1 :
        case 2 :
        case 3 :
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The row comes from the pending field, since the permission callback carries only
                // the request code.
                setTrackAs(pendingRequestIndex, ringtoneType);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid playlist item that isn't a live stream; a phone
     * ringtone also needs a cellular radio. SetRingtoneService then receives the item, the
     * playlist's folder and the type, and reports back through the RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setTrackAs(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams can't be used as ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only TYPE_RINGTONE is refused on a device without a radio; notification
                        // and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intentMessage = new Intent(this, SetRingtoneService.class);
                        intentMessage.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intentMessage.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentMessage.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intentMessage);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media report a different state and return false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Callers only pass the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result = "";
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
        case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
        case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Builds the "listening to" text: title (artist, album, year), plus the link for web items
    private String describeItem(AudioItem item)
    {
        // Example: title "T" with album "L" and year "Y" but no artist gives "T (L, Y)"; with only
        // a year, "T (Y)"; with none of the three, just "T". For an item with a shareable URL, a
        // space and the uri follow.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title, the uri alone is used. With neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Wraps a non-empty text in the listening_to string; an empty result is returned as is so
        // callers can fall back to TrackLabels.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio193201_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193201");
    }

    // ============================================================
	// View events
	// ============================================================
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // The shuffle entries leave handled false, so they also reach super.onOptionsItemSelected
        // after the mode is set; the repeat entries count as handled only when a playlist exists.
        boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved first so that setupAdapter returns the list to it after the
        // expansion finishes.
        case R.id.refresh:
			{
                saveScrollPosition();

                expandPlaylist();
 
                getAnalyticsEvent();
                getString(R.string.Audio193201_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio193201");
                Analytics.logDetail("Audio", "Refresh", null);

                handled = true;
            }
			break;

		// Prefers the service's now-playing text plus the current item's shareable uri; example:
		// now playing "X" with shareable uri U gives listening_to of "X", a space and U. Without a
		// prepared service the playlist's current item is described; an empty result falls back to
		// the TrackLabels label.
		case R.id.share :
		    {
			    String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
					{
                        shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl())
					{
					    if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent intentMessage = new Intent(Intent.ACTION_SEND);
                intentMessage.setType("text/plain");
                intentMessage.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intentMessage);
                handled = true;
            }
			break;

		case R.id.shuffle_mode_off:
		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
		case R.id.shuffle_mode_on:
		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

		case R.id.repeat_mode_off:
		    if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
		case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
		case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

		// Sends the stop action only while a service reference exists, but the item counts as
		// handled either way.
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intentMessage = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentMessage);
				}
				handled = true;
			}
			break;

        default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * One handler for all control buttons, chosen by view id; the service-backed actions need
	 * audioService and otherwise do nothing.
	 */
	@Override
	public void onClick(View v)
	{
        if (v == null)
        {
            return;
        }

	    int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist, after handing the
				// playlist to the service.
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);

                getAnalyticsEvent();
                getString(R.string.Audio193201_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193201");
            }
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intentMessage = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intentMessage);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intentMessage = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intentMessage);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this list it moves to the previous track; otherwise only the
			// playlist's current index moves and the rows redraw, without starting playback.
			if (isPlayingPlaylist())
            {
                Intent intentMessage = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intentMessage);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
		else if (id == R.id.next)
		{
			// Same split as prev, with playlist.next called with MANUAL as the reason.
			if (isPlayingPlaylist())
            {
                Intent intentMessage = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intentMessage);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF :
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK :
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS :
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
	}

	/**
	 * Shuffle on tints the indicator with primaryColor and keeps its current drawable; off, or any
	 * other mode, resets the shuffle icon tinted with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
		}
	}

	/**
	 * Sets the mode on both this screen's and the service's playlist, shuffles as needed, updates
	 * the indicator, persists the mode name under PLAYLIST_MODE and shows message when it is
	 * non-empty; the menu entries pass null and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist list = null;
		if (audioService != null)
		{
			list = audioService.getPlaylist();
        }
        if (list != null)
        {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When syncPlayer has made both references one object, hasSameOrder is true and
                // the list is shuffled once, not twice; a separate service list with a different
                // order is shuffled on its own.
                boolean newList = playlist != null ? ! list.hasSameOrder(playlist) : true;
                if (newList)
                {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode can
                // read it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
	 * primaryColor, while OFF and other modes are tinted with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

	/**
	 * Applies the mode to the service and to this screen's playlist, updates the indicator and
	 * persists the mode name under REPEAT_MODE; message is shown only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is made once with empty text and then reused, so each call only swaps the
            // text and shows it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, primaryColor becomes the toolbar theme's text colour when the toolbar_theme
     * attribute resolves to a nonzero id; otherwise primaryColor keeps its current value. Any
     * other value is used as primaryColor directly.
     */
    private void applyThemeColors(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                overrideColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = overrideColor;
            }
        }
        else
        {
            primaryColor = overrideColor;
        }

        // Update default accent color to match toolbar theme
        accentColor = primaryColor;

        // accentColor starts equal to primaryColor and, with a toolbar theme, becomes the theme's
        // secondary colour derived from primaryColor.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // The buttons are looked up as ImageView, since the tint comes from setColorFilter with
        // SRC_IN.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The stored preference comes first; loadShuffleMode returns null only when getPrefs returns
     * null, and only then does the mode come from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
			{
                mode = audioService.getShuffleMode();
            }
            else
			{
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;
	}

	/**
	 * Same order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
			{
                mode = audioService.getRepeatMode();
            }
            else
			{
                mode = Playlist.RepeatMode.OFF;
            }
        }
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Without a stored value the default name is used; a stored name that the enum lacks
            // makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
	{
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses a file named after this activity class, separate from getPrefs; a
        // missing listIndex of 0 scrolls to the top.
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

    private void saveScrollPosition()
    {
		if (layoutManager != null)
		{
			// The first fully visible row is stored; when none is fully visible, for instance with
			// an empty list, 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // playerState must be non-null here, since name() is called on it.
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

    // ============================================================
    // Track info
    // ============================================================

    private boolean isNewHtml(String url)
    {
        // A url counts as new unless it is null or equals the last url whose stream page failed.
        // Example: after lastBadHtml is set to U, U returns false, and onPrepareDialog shows the
        // dialog with empty metadata instead of fetching again.
        boolean newHtml = url != null && ! url.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO    = 2;
    private static final int DIALOG_GETTING_TRACK_INFO    = 3;

    /**
     * Contents of the track-info dialog; showTrackInfo or the metadata callback fills them,
     * onPrepareDialog reads them, and they are kept across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * Set when track info is requested and cleared by a result, a failure or a cancel; it is also
     * saved across recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * volatile, so a value written by the stream task's error callback on any thread is seen by
     * later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog; onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Fills the dialog fields from a stream item's metadata. The fields that mark the task are
     * cleared at once, while the UI work is posted to handler so it runs on the UI thread whatever
     * thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The shared empty instance means no stream details, so only the item's title
                    // and description are shown.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: song title "S" for item "R" gives "R", two line separators,
                        // then "S"; an empty song title leaves just "R".
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // A nonzero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                         lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                         lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                         lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                         lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                     }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The logged detail records whether the item's url is still counted as new by
                    // isNewHtml.
                    Analytics.logDetail("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Items use the row position as id and the action as group id, matching onContextItemSelected.
     * An invalid position adds nothing; the track-info item appears only when the row has an item,
     * and the ringtone item only with a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularRadio())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // ============================================================
    // Dialog events
    // ============================================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // DIALOG_TRACK_INFO inflates a fresh trackInfoView each time the dialog is created, and
        // both OK and cancel clear showingTrackInfo; the progress dialog's cancel stops the fetch.
        Dialog dialog;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                } break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task exists; after a fetch has ended,
                        // dismissal does nothing here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Any other id is left to the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For track info, each optional field shows its
     * heading, line and text only when the field is non-empty. For the progress dialog, it starts
     * the fetch that suits pendingTrackItem: a stream task for live streams, an asset task for
     * packaged files, a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Only filled while showingTrackInfo is set; OK and cancel clear it.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            if (pendingTrackItem != null)
            {
                if (pendingTrackItem.type.isLiveStream())
                {
                    // A stream whose status page failed before is not fetched again; the dialog
                    // opens at once with empty metadata.
                    if (isNewHtml(pendingTrackItem.uri))
                    {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;

                        MediaCallbacks.Listener updateListener = new MediaCallbacks.Listener()
                        {
                            @Override
                            public void onError(String streamUrl, int code)
                            {
                                // A stream without a usable status page is not fetched again.
                                // The item details follow through onMetadata.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE ||
                                        code == StreamInfoTask.ERROR_NO_PAGE)
                                {
                                    lastBadHtml = streamUrl;
                                }
                            }

                            @Override
                            public void onMetadata(TrackMetadata2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // The task gets the stream url; onMetadata passes its result to
                        // showTrackInfo, which removes the progress dialog.
                        StreamInfoTask streamTask = new StreamInfoTask(updateListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        AudioItem item = pendingTrackItem;
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;

                    // Collects the file's tags for a packaged or local track.
                    MetadataCallback updateListener = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // a file without tags leaves them blank.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // The task and item are cleared before the dialog opens, so a later
                            // cancel finds no task to stop.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackTitle = item.title;
                            // With no metadata at all, artist, album and year are set to empty
                            // strings, which hides their rows.
                            trackArtist = metadata != null ? metadata.artist : "";
                            trackAlbum = metadata != null ? metadata.album : "";
                            trackYear = metadata != null ? metadata.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // The asset path joins the playlist's folder and the uri with a slash, or uses
                    // the uri alone when the folder is null or empty. Example: folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(updateListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String file = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String fileName = folder == null || "".equals(folder) ? file : folder + "/" + file;
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            // The asset cannot be opened: no task runs, and the progress dialog goes
                            // with a toast.
                            trackInfoTask = null;
							pendingTrackItem = null;

                            if (handler != null)
                            {
                                final AudioItem temp = item;
                                handler.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio193201.this, R.string.error_get_track_info_open_failed, Toast.LENGTH_SHORT).show();
                                        Analytics.logDetail("Audio", "Show Track Info", "Failure " + temp.uri);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item that is not an asset is read by file path.
                        FileInfoTask fileTask = new FileInfoTask(updateListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No pending item: the progress dialog goes, a toast and an event are logged, and no task
                // starts.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio193201.this, R.string.error_get_track_info_audio_item_null, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // The event is logged at once, while the toast waits for the posted runnable.
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * disk and, when the player is on this list, with the player's state. It returns whether any
     * record changed, so onPostExecute can redraw. It reaches the activity through its activity
     * field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> // Return true if any cache state changed
    {
        Audio193201 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Stays false when the playlist or the cache service is missing, so nothing is
            // redrawn.
            Boolean stateChanged = Boolean.FALSE;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // The cache and auto-download preferences are read once per pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlayList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another list, the empty item is compared instead, so
                    // no row matches as playing.
                    AudioItem playingItem = playingPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    // Cancellation is checked between items, so a cancelled pass stops after the
                    // current one.
                    for (int i = 0; i < total && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String id = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        // Only items the cache already knows are checked; others are left alone.
                        if (activity.cacheService.hasItem(id))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.downloaded)
                            {
                                // A record marked downloaded keeps the mark only when caching is
                                // enabled and its file exists at getItemPath. Example: with
                                // caching turned off, every downloaded mark in the list is
                                // cleared.
                                boolean resolved = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (! resolved)
                                {
                                    activity.cacheService.setItemDownloaded(id, false);
                                    stateChanged = true;
                                }
                            }
                            else
                            {
                                // A record in DOWNLOADED state without the mark gets the mark if
                                // its file exists and otherwise drops to NONE; either way it
                                // counts as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (found)
                                    {
                                        activity.cacheService.setItemDownloaded(id, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is downloadable and not a live stream; starting a download does
                            // not count as a change.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && ! item.type.isLiveStream())
                                {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Marked as playing but it is not the item the player is on
                                if (! playingPlayList || ! isPlayingItem)
                                {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                        }

                        // Runs for the playing item whether or not the cache knew it: playing sets
                        // STREAMING or PLAYING, paused sets PAUSED, and a stopped player leaves
                        // the record as it is.
                        if (playingPlayList && isPlayingItem)
                        {
                            // Mirror the player's state on the playing item
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                }
                                stateChanged = true;
                            }
                            else
                            {
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
                else // No audio service, so only the download states are checked
                {
                    // Same download checks as the branch above, without the player states.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String id = item.uri;

                        if (activity.cacheService.hasItem(id))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.downloaded)
                            {
                                String fileName = cacheItem.fileName;
                                boolean found = cacheEnabled && activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getItemPath(fileName)).exists();
                                if (! found)
                                {
                                    activity.cacheService.setItemDownloaded(id, false);
                                    stateChanged = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (found)
                                    {
                                        activity.cacheService.setItemDownloaded(id, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected void onPostExecute(Boolean stateChanged)
        {
            // A cancelled task changes nothing on screen; otherwise all rows redraw when any
            // record changed.
            if (! isCancelled())
            {
                if (stateChanged && activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
