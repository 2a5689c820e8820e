/*
 * Runs a playlist screen that controls playback of a resource-defined track list through a bound
 * AudioService and handles downloads through a bound AudioCacheService. onCreate builds the
 * playlist in place, or asks Audio193304_PlaylistManager to load or expand it; the manager's
 * answer arrives later as a local broadcast. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. When the audio service connects, its
 * playlist and this activity's `playlist` are reconciled, and the two may end up as the same
 * object. Track info, ringtone setting and cache actions each run as a short chain of dialogs,
 * permission prompts, tasks or service intents, and each chain keeps its progress in fields of
 * this class.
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

import com.solsarix.bible.luther.AudioService.PlaybackState;
import com.solsarix.bible.luther.CacheItem.CacheState;
import com.solsarix.bible.luther.Playlist.ExpandMode;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class listens for taps on the transport buttons itself, and it is passed three times into
 * PlaylistAdapter as listener and context-menu creator, so row clicks arrive in onItemClick and
 * long presses arrive in onCreateItemContextMenu.
 */
public class Audio193304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Bundle key for lastBadTrackInfoHtml. It is saved with the state so that a stream whose
	 * status page failed is still skipped after the activity is recreated.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * File name given to the manager's SAVE, LOAD and EXPAND actions and to createLoadIntent.
	 * Because all of them use one name, they all work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio193304_playlist.json";
	/**
	 * Name given to every Playlist built here, both by the resource build in onCreate and by the
	 * empty list staged in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio193304/playlist_43";
    
	/**
	 * Keys in the "AudioActivity" preferences file. They hold enum names, which setRepeatMode and
	 * setShuffleMode write and which the getSaved methods turn back into enums with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys that saveListPosition writes into this activity's own getPreferences file, next to
	 * "listIndex".
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Cache file that the cache connection merges into the shared "audio_cache.dat" file and then
	 * deletes.
	 */
	private static final String AUDIO_CACHE_NAME = "Audio193304_cache.dat";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. loadPlaylist passes it to the manager
	 * as the maximum age of the stored playlist.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * This field is static, so every instance of the activity asks the same gate in shouldShowAds.
     */
    private static AdGate adGate = new AdGate();

    private static boolean initialized = true;
    private int controlsBackgroundColor;
    private View trackInfoView;
    /**
     * The trackInfo fields stage the text for DIALOG_TRACK_INFO. They are filled before showDialog
     * and copied into the views by onPrepareDialog. onSaveInstanceState keeps them, so the dialog
     * can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown,
	 * read in onPrepareDialog, and cleared when the result arrives or the fetch is cancelled. If
	 * it is still non-null in the saved state, onCreate treats a fetch as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Holds the running info task, so that cancelling the progress dialog or calling onDestroy can
	 * cancel it with cancel(true).
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last stream whose status page failed. It is volatile, so a value
	 * written from the stream task's error callback is seen by any thread that reads it later in
	 * isNewBadHtml.
	 */
	volatile String lastBadTrackInfoHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * between loading and building in onCreate, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service exist. Whichever of
     * onServiceConnected or setupPlaylistAdapter first sees both of them uses the request and
     * clears it.
     */
    private boolean playFirstPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu has run. While it is null, startRefreshing only records
     * the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
	/**
	 * Records a refresh that was started before the menu existed. onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists, and
	 * onCreateOptionsMenu removes the item when the flag is false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open. The dialog's OK button and its cancel clear it.
	 * After recreation it makes onCreate load the playlist with a maximum age of 0 instead of one
	 * day.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask trackSetupTask;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 unless it is assigned elsewhere. Both share paths pass it to TrackLabels.getLabel
     * when no description of the track can be built.
     */
    int trackIndex = -1;
    /**
     * Remembers a ringtone-type request and its row while the settings screen or a permission
     * prompt is open. The pair is set and reset together, and -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound is set only when the
	 * connection arrives. onStop unbinds when either one is set, so a bind that has not connected
	 * yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * These three flags gate both the context menu entries and the matching branches of
	 * onContextItemSelected, so an entry cannot act while its flag is off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * The three receivers are non-null only between onStart and onStop. A null value is what tells
	 * onStart to create and register them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * shareContextEnabled gates the per-row share entry. showShareAction keeps the share item in
	 * the options menu as an always-visible action.
	 */
	private boolean shareContextEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flips on every blink tick, so the position text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The Handler is created with the looper of the constructing thread, which is the main thread
	 * for an activity. Runnables posted to it therefore run on the UI thread, even when they are
	 * posted from a task callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Index of a track to play once, taken from the "AutoPlayTrack" extra or the saved state; -1
	 * means none. It is used when both the playlist and the service are present, then reset.
	 * onSaveInstanceState keeps it, so a request that has not run yet survives rotation.
	 */
	private int autoPlayTrack = -1;


    @Override
	protected void onUserLeaveHint() {}

	
    /**
     * Connection to the audio service. On connect it reconciles the service's playlist with this
     * activity's one and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service. The cast assumes that AudioService
			// returns a ServiceBinder from onBind.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)(serviceBinder.serviceRef.get());
			serviceBound = true;

			updatePlaybackUi();

	    	// Starts the blink if this playlist is already paused in the service. Local broadcasts
	    	// sent while no receiver was registered are not delivered, so the Paused state change
	    	// may never have been seen here.
	    	if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
	    		if (blinkTimer != null) {
					blinkTimer.start();
				}
	    	}
	    	
	    	// Three cases. If the service has no list or an empty one, it is given this list. If
	    	// it holds the same playlist, this activity adopts the service's instance and points
	    	// the adapter at it. If it holds a different playlist, the service is left alone.
	    	if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// After this assignment, shuffling and index changes made here act on the very
					// object the service plays from.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
	    			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
	    			if (adapter != null) {
	    				adapter.setPlaylist(servicePlaylist);
	    			}
				}
				
				// The auto-play index takes priority over playFirstPending. `&&` binds tighter
				// than `||`, so playback starts only when the service is stopped, or is paused on
				// another playlist. For example, with autoPlayTrack=3 and the service paused on
				// this same playlist, nothing is played, but the index is still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
	    	}

	    	// The indicators are redrawn from the saved modes, which may differ from the ones on
	    	// the service's list.
	    	updateShuffleIndicator(getShuffleMode());
	    	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared; audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
   };
   
   /**
    * Connection to the cache service. Until it connects, the context actions start the service
    * with intents instead of calling it directly.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first; then the entries of this activity's own
			// cache file are merged into it and that file is deleted.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete(AUDIO_CACHE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The task belongs to the lost cache connection, so it is dropped.
			trackSetupTask = null;
		}
   };

   // Toggles the position text while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	   @Override
	   public void run() {
		   if (positionText != null) {
			   // blinkVisible starts false, so the first tick hides the text and the second tick
			   // shows it again. resetBlink forces the text back to visible when blinking stops.
			   positionText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

			   blinkVisible = !blinkVisible;
		   }
	   }
   });

   /**
    * A receiver to get messages from AudioService
    *
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           final String action = intent.getAction();
           
           // Broadcasts that belong to another playlist are ignored, so the controls only reflect
           // this activity's list while the service is playing it.
           if (!isCurrentPlaylistPlaying()) {
        	   return;
           }

           if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
        	   String stateVal = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
        	   intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
        	   // valueOf throws for a null or unknown name, so the STATE extra has to carry a
        	   // PlaybackState constant name.
        	   switch (PlaybackState.valueOf(stateVal)) {
        	   		// When a new track starts preparing, the title shows the service's now-playing
        	   		// text, the pause button appears, and the position is reset to zero before any
        	   		// position broadcast arrives.
        	   		case Preparing:
        	   			if (audioService != null) {
        	   				setTrackTitle(audioService.getNowPlayingText());
        	   			}
        	   			updatePlayPauseButtons(true);
    					
    					resetBlink();

        	   			if (seekBar != null) {
        	   				seekBar.setProgress(0);
        	   			}
        				setPositionText("0:00");
        	   			
        	   			break;
        	   		
        	   		// updatePlaybackUi also sets the seek maximum from the duration and schedules
        	   		// the one-second progress updater.
        	   		case Playing:
        	   			updatePlaybackUi();
        	   			updatePlayPauseButtons(true);
        	   			
    					resetBlink();
        	   			break;
        	   			
        	   		// The play button reappears, and the position text blinks until playback
        	   		// resumes or stops, because the Playing, Preparing and Stopped branches all
        	   		// call resetBlink.
        	   		case Paused:
        	   			updatePlayPauseButtons(false);

        	    		if (blinkTimer != null) {
        					blinkTimer.start();
        				}
        	   			break;

        	   		case Stopped:
        	   			// onStop sets seekBar to null, so it may need to be looked up again here.
        	   			if (seekBar == null) {
        	   				seekBar = (SeekBar)findViewById(R.id.seekbar);
        	   			}
        	   			if (seekBar != null) {
        	   				seekBar.setProgress(0);
        	   			}
        				setPositionText("0:00");
        	   			updatePlayPauseButtons(false);
        	   			
    					resetBlink();
        	   			
    					// A shown title or error is cleared, but the "no track" message is kept.
    					// The NOW_PLAYING_TEXT_CHANGED branch applies the same rule.
    					if (statusText != null 
        						&& !statusText.equals(getString(R.string.no_track))) {
        	   				setTrackTitle("");
        	   			}
        	   			break;

        	   		default:
        	   			break;
        	   }
        	   
               // Every state change redraws the list, so the row indicators follow the service.
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
        	   if (seekBar != null) {
        		   // The progress uses the same unit as the seek maximum, which updatePlaybackUi
        		   // takes from getDuration, and TimeFormatter turns it into text.
        		   int progress = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
        		   seekBar.setProgress(progress);
            	   setPositionText(TimeFormatter.format(progress));
        	   }
           } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	   String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
        	   // Empty text becomes "no track". While the service is stopped and something other
        	   // than "no track" is shown, the new text is blanked, matching the Stopped branch.
        	   if (nowPlayingText == null || nowPlayingText.length() == 0) {
        		   nowPlayingText = getString(R.string.no_track);
        	   } else {
        		   if (audioService != null 
        				   && audioService.getState() == PlaybackState.Stopped 
        				   && statusText != null && !statusText.equals(getString(R.string.no_track))) {
        			   nowPlayingText = "";
        		   }
        	   }
        	   setTrackTitle(nowPlayingText);
           } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
        	   
           } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
        	   // An error message replaces the title, and a missing message leaves the title as it
        	   // is.
        	   String errMsg = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
        	   if (errMsg != null) {
        		   setTrackTitle(errMsg);
        	   }
           }
       }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
       }
   }
	
	/**
	 * Receives the results of the manager's LOAD, EXPAND and SAVE actions and installs the
	 * resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();

	        if ("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced. It is false when the service is null,
				// true when the service has no list, and otherwise true only if the service's list
				// is the same playlist as the current one. A service playing another playlist is
				// therefore left alone.
				boolean setPlaylistToServicePlaylist = !(audioService == null 
        				 || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read first, so the loaded list takes the user's current modes
				// instead of the ones stored with it.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio193304_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// setPlaylistFromManager moves the current index over to the new list before
					// the service receives it. Then the adapter and the indicators are refreshed.
					setPlaylistFromManager(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through the manager, so the stored file
					// carries the modes that were just applied.
					savePlaylist();
					
			        if (setPlaylistToServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
			        }
			        
			        updatePlaybackUi();
			    	if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
			    		if (blinkTimer != null) {
							blinkTimer.start();
						}
			    	}
				}
				
	        } else if ("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

	        	// With nothing loaded, the list is rebuilt from the track resources. The answer
	        	// comes back as PLAYLIST_EXPANDED or ERROR.
	        	expandPlaylist();
	        	
	        } else if ("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// This branch matches the loaded branch except for savePlaylist, because
    			// expandPlaylist already asks the manager to save after expanding.
    			boolean setPlaylistToServicePlaylist = !(audioService == null 
    					 || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio193304_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromManager(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
			        if (setPlaylistToServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
			        }
				}

	        	// The progress indicator stops even when no playlist is available.
	        	stopRefreshing();

	        } else if ("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	        } else if ("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Only ERROR_EXPANDING has a handler, and it stops the progress indicator. valueOf
	        	// throws for a status name it does not know.
	        	String statusString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		        	switch(status) {
		        	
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

	// Hands a playlist from the playlist manager to the service, keeping the current track when possible
	private void setPlaylistFromManager(Playlist loadedPlaylist) {
		// Returns without changes when the service's list belongs to another playlist. Otherwise
		// the loaded list replaces the service's list, and it keeps the track the service is on
		// and the service's state.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service list's index is trusted only when the item at that index is the
					// item the service is playing. Otherwise the item is searched for in the
					// loaded list, first as an item and then by uri. For example, an item at index
					// 5 of the old list that sits at index 7 of the new one makes 7 the current
					// index.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// If the search returns -1, the loaded list keeps its own current index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied onto the list, so the rows show the same state as
				// the service.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Configures the control and indicator colors.
	 * @param color is the control color, or -1 to take it from the toolbar theme
	 */
	private void setColor(int color) {
    	// handle special colors
    	if (color == -1) {
            // Color -1 takes the text color of the toolbar theme. If the theme attribute is
            // missing, accentColor keeps its earlier value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
        	}
    	} else {
            accentColor = color;
    	}

    	// indicatorColor starts as the accent color and is replaced by the theme's secondary color
    	// when a toolbar theme exists. The shuffle and repeat icons use it in their off state.
    	indicatorColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
        	indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

		// Each control is looked up and tinted on its own, and a view missing from the layout is
		// skipped.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView positionView = (TextView)findViewById(R.id.time_current);
		if (positionView != null) {
			positionView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationView = (TextView)findViewById(R.id.time_total);
		if (durationView != null) {
			durationView.setTextColor(accentColor);
		}
	}
	
    @Override
    protected final void applyColors(int backgroundColor, int color) {
		// A background color of -1 leaves the controls' background unchanged, and any other value
		// is stored and applied.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(controlsBackgroundColor);
			}
		}

		setColor(color);
    }
	
    private static String getEventName() {
    	// Returns "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * True for any non-null uri other than the last stream whose status page was unusable. A
     * stream that failed is therefore not queried again until another one fails.
     */
    private boolean isNewBadHtml(String html) {
    	return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// The task state is cleared at once. The dialog work is then posted to the handler, so it
		// runs on the UI thread even when the metadata arrives from a task callback.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
	            @Override
	            public void run() {
        			removeDialog(DIALOG_GET_TRACK_INFO);
        			
	        		// Null metadata, or the very object returned by TrackMetadata2.empty()
	        		// (compared by reference), shows only the item's title and description.
	        		if (metadata != null && metadata != TrackMetadata2.empty()) {
		            	String lineSeparator = System.getProperty("line.separator");
		            	// A song title is placed two line breaks below the item title; for
		            	// example, "Radio" and "Song" give "Radio", an empty line, and "Song".
		            	if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
		            	
						// A non-zero status selects the online string. The listener, peak, maximum
						// and bitrate lines follow, one per line.
						trackInfoShoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) 
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				        
	        		} else {
	        			trackInfoTitle = item.title;
				        trackInfoShoutcast = "";
	        		}

	        		// Stream metadata carries no artist, album or year, so onPrepareDialog hides
	        		// those sections.
	        		trackInfoArtist = "";
	        		trackInfoAlbum = "";
	        		trackInfoYear = "";
			        trackInfoDescription = item.description;
			        
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
	        		showDialog(DIALOG_TRACK_INFO);
	        		// The analytics label depends on isNewBadHtml for the item's uri, checked at
	        		// the moment of display.
	        		Analytics.logDetail("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
		}
    }

    private void showAlertDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    	// OK and Cancel share one listener, so that listener has to switch on the button value.
    	// Dismissing the dialog by back or outside touch goes to the cancel listener.
    	new AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok, okListener)
    	.setNegativeButton(android.R.string.cancel, okListener)
    	.setOnCancelListener(cancelListener)
    	.create()
    	.show();
    }
    
	private boolean canWriteSettings() {
		// Before Android M, write-settings access was granted at install, so earlier versions
		// return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;			
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// The pending pair is stored before the dialog opens. OK opens the system write-settings
		// screen for this package, and the answer comes back in onActivityResult under code 50.
		// Any other button, or cancelling, clears the pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showAlertDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case Dialog.BUTTON_POSITIVE:
					// The package URI opens the settings page for this app's own permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
					startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST_CODE);
					break;
				default:
					// The negative button lands here, so declining ends the ringtone request.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private void checkStoragePermission(final int requestCode, final int trackIndex) {
		// The pending pair is recorded first, because onRequestPermissionsResult only receives the
		// request code and reads the track index from pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// When storage permission is missing, an explanation dialog is shown first if Android asks
		// for one; otherwise the permission is requested straight away. The outcome arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		    		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showAlertDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case Dialog.BUTTON_POSITIVE:
						    // Results are handled by onRequestPermissionsResult
						    ActivityCompat.requestPermissions(Audio193304.this,
						            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						            pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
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
	
		        // No explanation needed, we can request the permission.
	
			    ActivityCompat.requestPermissions(this,
			            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            requestCode);
		    }
		}	    
		
		else {
			
			// The request code selects the RingtoneManager type. A code outside the three does
			// nothing here, but it still clears the pending pair.
			switch(requestCode) {
			case RINGTONE_SET_REQUEST_CODE: {
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_SET_REQUEST_CODE: {
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_SET_REQUEST_CODE: {
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			
			// The action has already run synchronously, so nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


    private void savePlaylist() {
    	// The playlist is staged through setLoadedPlaylist before the service is started; the
    	// intent itself only names the file.
    	final Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193304.PlaylistManager.action.SAVE", null,
                this, Audio193304_PlaylistManager.class);

	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        // The playlist is handed over before startService, so the manager finds it when it handles
        // SAVE.
        Audio193304_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(serviceIntent);
    }

    private void showToast(final String message) {
    	// Null or empty messages are ignored. One Toast is reused, so quick repeated mode changes
    	// replace the text instead of queuing more toasts.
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

    private void resetBlink() {
		// Stopping the timer could leave the text in its hidden phase, so it is made visible
		// explicitly.
		if (blinkTimer != null && positionText != null) {
			blinkTimer.stop();
		
			positionText.setVisibility(View.VISIBLE);
		}
	}
    
    private void updatePlaybackUi() {
		// The seek bar is looked up on every call, because onStop sets it to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	    	// Without a service, or while the service plays another playlist, the controls are
	    	// disabled and reset to "0:00" and "no track", and the list is redrawn.
	    	if (audioService == null || !isCurrentPlaylistPlaying()) {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	updatePlayPauseButtons(false);
	        	setPositionText("0:00");
	        	setDurationText("0:00");
	 	    	setTrackTitle(getString(R.string.no_track));

				resetBlink();

	        	RecyclerView.Adapter adapter = playlistView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }

	        	return;
	    	}
	    	
	    	seekBar.setEnabled(true);
	
	    	// The duration and position are read only from a prepared player. An unprepared one
	    	// just has its seek bar reset to 0.
	    	if (audioService.isPrepared()) {
	    		seekBar.setMax(audioService.getDuration());
				// The title is filled only if nothing, or "no track", is shown, so that an error
				// text set by a broadcast stays visible.
				if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				String positionStr;
				int position = audioService.getCurrentPosition();
		    	// A position or duration of -1 is shown as "0:00".
		    	if (position != -1) {
		        	seekBar.setProgress(position);
		        	positionStr = TimeFormatter.format(position);
		    	} else {
		        	seekBar.setProgress(0);
		    		positionStr = "0:00";
		    	}
		    	setPositionText(positionStr);

		    	String durationStr;
		    	int duration = audioService.getDuration();
		    	if (duration != -1) {
		        	durationStr = TimeFormatter.format(duration);
		    	} else {
		    		durationStr = "0:00";
		    	}
		    	setDurationText(durationStr);
		    	
		    	// The updater is scheduled only while playing, and it then reschedules itself
		    	// every second.
		    	if (audioService.isPlaying()) {
			    	seekBar.postDelayed(progressUpdater, 1000);
		    	}
		    	
	    	} else {
	    		seekBar.setProgress(0);
	    	}

	    	// The listener is attached again on each call. A user's drag seeks the service only
	    	// while this playlist is current, but the position text follows the drag in any case.
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			        if(fromUser && audioService != null) {
			        	if (isCurrentPlaylistPlaying()) {
			        		audioService.seekTo(progress);
			        	}
		        		setPositionText(TimeFormatter.format(progress));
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
    }
    
    /**
     * Builds the context menu for a long-clicked playlist item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
    	// An invalid position or a missing playlist produces no menu.
    	if (playlist == null || !playlist.isValidIndex(position)) {
    		return;
    	}

    	AudioItem item = playlist.getItem(position);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
    		// The row position is used as the item id, and the group id names the action.
    		// onContextItemSelected relies on both.
    		menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    			
		// The ringtone entry also needs telephony, so devices without a phone type don't offer it.
		if (ringtoneEnabled && hasTelephony()) {
    		menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
    	}

		if (notificationEnabled) {
        	menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
        	menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareContextEnabled) {
    		menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    	}
	}

    /**
     * Request codes 1 to 3 serve both as the permission request codes and as the selector that
     * checkStoragePermission and onRequestPermissionsResult map to a ringtone type. Code 50 marks
     * the result of the settings screen.
     */
    private static final int RINGTONE_SET_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_SET_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_SET_REQUEST_CODE = 3;
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST_CODE = 50;

    /**
     * Context menu group ids that onContextItemSelected switches on. They are separate from the
     * request codes even where the numbers match.
     */
    private static final int GROUP_INFO = 6;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int GROUP_PLAY_CACHED = 11;
	private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Ids of the two managed dialogs, which are created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
   
   private void startSetRingtone(int position, int ringtoneType) {
	   // The checks run in order: storage mounted, playlist present, valid index, item present,
	   // not a live stream, and telephony for ringtones. Each failure shows a long toast and does
	   // nothing else.
	   if (isExternalStorageMounted()) {
		   if (playlist != null) {
			   // get track name
			   AudioItem item = null;
			   if (playlist.isValidIndex(position)) {
				   item = playlist.getItem(position);
			   }

			   if (item != null) {
		   
				   // A live stream has no fixed file, so it can't become a sound.
				   if (item.type.isLiveStream()) {
					   Toast.makeText(this, 
							   getString(R.string.unable_to_set_live_stream, 
							   getSoundTypeName(ringtoneType)), 
							   Toast.LENGTH_LONG).show();
				   } else {
					   // Notification and alarm sounds are still allowed without telephony; only
					   // the ringtone type is refused.
					   if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					   } else {
					       // SetRingtoneService receives the item, the playlist folder and the
					       // ringtone type. Its result comes back through SetRingtoneReceiver's
					       // actions.
					       Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	
					       serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
					       serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					       serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					       startService(serviceIntent);					   
					   }
				   }
				   
			   } else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			   }
									
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, 
    						getSoundTypeName(ringtoneType)), 
    						Toast.LENGTH_LONG).show();	    		
    	}
   }
    
    
    private String getSoundTypeName(int ringtoneType) {
    	int strId;
		// Gives the name used in the toasts. Any type other than the three RingtoneManager
		// constants throws.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM: {
			strId = R.string.alarm_sound;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			strId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			strId = R.string.ringtone;
			break;
		}
		default:
			// Every caller passes one of the three RingtoneManager types.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return getString(strId);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           final String action = intent.getAction();

           if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {

           } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
           
           }
       }
	}
    
    private void setTrackTitle(String trackTitle) {
    	// statusText records the text even when the view is missing, because other methods compare
    	// it with "no track".
    	statusText = trackTitle;
    	
    	if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
    	}
		if (titleText != null) {
			titleText.setText(trackTitle);
		}
	}

	private void setDurationText(String durationStr) {
		if (durationText == null) {
			durationText = (TextView)findViewById(R.id.time_total);
		}
		if (durationText != null) {
			durationText.setText(durationStr);
		}
	}
    
    private void playTrack(int trackNumber) {
    	// The index is moved on the local list first, so even without a service the list remembers
    	// the choice.
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackNumber);
    	}
 		// The adapter must exist; otherwise the track is null and nothing plays.
 		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
 		AudioItem track = adapter != null ? adapter.getItem(trackNumber) : null;
 		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackNumber);
            startService(serviceIntent);

			// remove title, will be reset when the broadcast is sent back
			titleText = null;
			// If the service is not bound, the same play intent is used to bind it, and the UI
			// update then happens in onServiceConnected. If it is already bound, the UI is updated
			// at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

			} else {
				updatePlaybackUi();
			}
 		}
    }
    
    private void setPositionText(String positionStr) {
		if (positionText == null) {
			positionText = (TextView)findViewById(R.id.time_current);
		}
		if (positionText != null) {
			positionText.setText(positionStr);
		}
	} 

	private void updatePlayPauseButtons(boolean isPlaying) {
	    	// The pause button is shown only when playback is running on this playlist. Exactly
	    	// one of the two buttons is visible after each call.
	    	boolean showPause = isPlaying && isCurrentPlaylistPlaying();
	    	if (playButton == null) {
	    		playButton = (ImageButton)findViewById(R.id.play);
	    	}
	    	if (playButton != null) {
	    		if (showPause) {
		    		playButton.setVisibility(View.GONE);
	    		} else {
		    		playButton.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	if (pauseButton == null) {
	    		pauseButton = (ImageButton)findViewById(R.id.pause);
	    	}
	    	// Hides pause exactly when play is visible.
	    	if (pauseButton != null && !showPause) {
	    		pauseButton.setVisibility(View.GONE);
	    	} else if (pauseButton != null) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	}
	    

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		Intent serviceIntent;
		
		switch(v.getId()) {
			// Play hands this list to the service and starts at the list's current index, or at 0
			// when there is no list. PLAYER_TYPE is always sent as 0.
			case R.id.play: {
				if (audioService != null) {
		        	audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
		    		serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
		    		// getCurrentIndex may return -1 when no track is selected, and it is passed on
		    		// unchanged.
		    		int trackIndex = 0;
		    		if (playlist != null) {
		    			trackIndex = playlist.getCurrentIndex();
		    		}
		    		serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
		    		serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
		            startService(serviceIntent);
		            
		            getEventName();
		    		getString(R.string.Audio193304_activity_title);
		    		Analytics.trackEvent("Audio", "Play", "Audio193304");
				}
	            break;
			}
				
			case R.id.pause: {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
				}
			    break;
			}
				
			case R.id.stop: {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(serviceIntent);
				}
			    break;
			}
				
			case R.id.prev: {
				// While the service plays this list, it moves the track. Otherwise only the local
				// index moves, for example from 4 to 3, and the list is redrawn without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		                startService(serviceIntent);
				} else if (playlist != null) {
					// The local index changes without any service call.
					playlist.previous();

			            RecyclerView.Adapter adapter = playlistView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			    break;
			}
				
			case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		                startService(serviceIntent);
		        } else if (playlist != null) {
		    		playlist.next(Playlist.AdvanceReason.MANUAL);
			        
			        RecyclerView.Adapter adapter = playlistView.getAdapter();
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		    
			    break;
			}
				
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast states the new mode.
			case R.id.indicator_shuffle: {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
				
			case R.id.indicator_repeat: {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
				break;
			}
				
			}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		// SHUFFLE reorders the local list. Choosing SEQUENTIAL only records the mode; nothing is
		// reordered here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled on its own only when hasSameOrder reports false, or
			// when there is no local list.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// save state
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so the getSaved methods read the new mode
				// immediately.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// SHUFFLE only changes the tint to the accent color. The other modes restore the
			// shuffle icon and use the indicator color.
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			// The drawable is left as it is and only the tint changes.
			case SHUFFLE:
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The mode goes to the service, then to the local list, then to preferences, so later
		// reads from any of them agree.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

 		updateRepeatIndicator(repeatMode);

		// save state
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
 		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
 		if (repeatView != null) {
 			// ONE_TRACK has its own icon. ALL_TRACKS uses the same icon as OFF and differs only in
 			// its accent tint.
 			switch(repeatMode) {
 				case OFF:
 					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		 			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
 					break;
 				case ONE_TRACK:
 					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		 			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 					break;
 				// The second setColorFilter call replaces the first, so the accent tint is what
 				// shows.
 				case ALL_TRACKS:
 					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	 				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		 			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 					break;
 				default:
 					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		 			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
 					break;
 			}
 		}
	}
	
	private RepeatMode getRepeatMode() {
		// The saved preference comes first. getSavedRepeatMode defaults to OFF when the key is
		// missing, so the fallback below runs only when getAudioPreferences returns null.
		RepeatMode rm = getSavedRepeatMode();
		if (rm == null) {
			// The fallback order is the local list, then the service, then OFF.
			rm = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return rm;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode sm = getSavedShuffleMode();
		if (sm == null) {
			sm = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return sm;
	}
	
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getAudioPreferences();
		// valueOf throws if the stored string is no longer a ShuffleMode constant name.
		return settings != null ? ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getAudioPreferences();
		return settings != null ? RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name())) : null;
	}
	
	private SharedPreferences getAudioPreferences() {
		// The file name is fixed and is not specific to this class, so any code that opens the
		// same name reads and writes the same modes.
		SharedPreferences audioPreferences = getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
		return audioPreferences;
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run(){
			// After onDestroy sets audioService to null, the updater stops without rescheduling.
			if (audioService == null) {
				return;
			}
		    
		    if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				String positionStr;
		    	if (position != -1) {
		        	seekBar.setProgress(position);
		        	positionStr = TimeFormatter.format(position);
		    	} else {
		        	seekBar.setProgress(position);
		    		positionStr = "0:00";
		    	}
		    	setPositionText(positionStr);
		    	
		    	// The loop continues only while the seek bar exists and the service reports
		    	// playing. Pausing or stopping ends it.
		    	if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
		    	}
		    }
		}
	};
   
    private void expandPlaylist() {

        // The application context is used for the manager intent.
        final Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193304.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio193304_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // An empty list that carries the name, modes and id is staged before startService. The
        // manager fills it from the four resource arrays named by id below.
        Audio193304_PlaylistManager.setLoadedPlaylist(builder.build());
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193304_track_files);
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193304_track_titles);
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193304_track_descriptions);
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193304_track_types);

	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
	    // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
	    // does not call savePlaylist.
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(serviceIntent);

	    // The progress stays on until the PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status,
	    // or onStop.
	    startRefreshing();
    }
    
    private void loadPlaylist(long maxAgeMilliSecs) {

        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one leads
        // on to expandPlaylist.
        final Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193304.PlaylistManager.action.LOAD", null,
                this, Audio193304_PlaylistManager.class);

	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
	    serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
	    startService(serviceIntent);
    }
    
    private void startRefreshing() {
        // If the menu has not been created yet, the request is stored and onCreateOptionsMenu
        // replays it.
        if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
        	startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Clears the stored request as well, so a menu created later does not start the progress.
        if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
        }
    	startProgressWhenReady = false;
    }

    /**
     * Example: title "T", album "A", artist "B" gives "T (A, B)", and a URL item adds a space and
     * its uri. Without a title the uri alone is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Listening to XXX (YYY, ZZZ)
		String trackInfo = "";
        if (item != null) {
        	String title = item.title;
        	if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// The parts are joined in the order album, artist, year. For example, title "T"
				// with only an artist "B" and a year "1999" gives "T (B, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				
				// A shareable URL is appended after a space. The title is never empty at this
				// point, so the separator is always added here.
				if (item.hasShareableUrl()) {
					trackInfo = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					trackInfo = title;
				}
			} else {
        		String url = item.uri;
        		if (url != null && url.length() > 0) {
        			trackInfo = item.uri;
        		}
			}
		}
		
		// An empty result stays empty, so callers can tell that nothing was found and fall back to
		// a track label.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
	}
   
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193304_activity_title);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		
        // For example, a device that reports PHONE_TYPE_NONE returns false, so its menu has no
        // ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts, so read-only or removed storage fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
    protected final String getActivityType() {
    	return "Audio";
    }

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		// After the parent's ads are loaded, a banner is added to contentAdLayout.
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Android calls this each time a managed dialog is about to be shown, including again
		// after recreation. This is why the views are refilled from the staged fields and not from
		// the dialog's creation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// For artist, album, year, stream status and description, the heading, the divider
			// line and the text are shown only when the text is non-empty; otherwise all three are
			// hidden. A missing title shows the "no title" string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// The same `heading`, `line` and `tv` variables are reused for each section in
				// turn.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable, so it runs after layout,
						// when the content height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
		    // Get track info from Asset, File, or Stream
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams query their status page. Every other item reads its tags from an
				// asset or a file. Each path ends in showTrackInfo or onMetadataLoaded.
				if (item.type.isLiveStream()) {
					// The uri that failed last is not queried again; it is shown with empty
					// metadata right away.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
							@Override
							public void onMetadata(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String streamUrl, int code) {
								// A stream without a usable status page marks this uri, so it is not
								// queried again until another stream fails.
								if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
									lastBadTrackInfoHtml = streamUrl;
								}
							}
						};
						
						// The task is kept so that the progress dialog's cancel or onDestroy can
						// stop the query.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						// Called with TrackMetadata2.empty(), so only the title and description
						// appear.
						showTrackInfo(item, TrackMetadata2.empty());
					}
					
				} else {
					// The same item is kept in gettingTrackInfoItem while its tags are read.
					gettingTrackInfoItem = item;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// Runs on the UI thread. The file's tags fill artist, album and year;
							// without tags they stay empty.
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = (metadata != null ? metadata.artist : "");
							trackInfoAlbum = (metadata != null ? metadata.album : "");
							trackInfoYear = (metadata != null ? metadata.year : "");
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					
					// Assets are read through an AssetFileDescriptor. Other uris are passed as
					// paths to FileInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets inside a folder are opened as "folder/file"; a null or empty
						// folder, or a playlist not yet loaded, opens the file name alone.
						final String assetName = (folder != null && !"".equals(folder))
								? folder + "/" + fileName : fileName;
						try {
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							
							// If the asset can't be opened, the task state is cleared and an alert
							// names the track, or the asset path when the track has no title.
							// Dismissing the alert removes the progress dialog.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
							    		String getInfoFailedMsg = getString(R.string.error_could_not_get_track_info);
							    		String trackName = item.title != null ? item.title : assetName;
							    		getInfoFailedMsg += "\n\n" + trackName;
							    		showAlertDialog(getInfoFailedMsg, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												switch(id) {
												case Dialog.BUTTON_POSITIVE:
										    		removeDialog(DIALOG_GET_TRACK_INFO);
										    		break;
												}
											}
							    		}, new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												removeDialog(DIALOG_GET_TRACK_INFO);
											}
							    		});
									}
								});
							}
						}
					} else {
						// The uri is passed as given.
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// A null item, for example after recreation without a saved item, removes the
				// progress dialog and shows an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
				    		Toast.makeText(Audio193304.this, R.string.error_show_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat sub-menu entries that match the current modes. Any of
		// these menu items may be missing, in which case it is skipped.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// OFF is the default for any mode other than ONE_TRACK and ALL_TRACKS.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu. An id of -1 means
		// the item didn't come from that menu, so it goes to the parent class.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

    	// The group id selects the action. Unknown groups go to the parent class, and every
    	// handled group returns true.
    	switch (item.getGroupId()) {
		    case GROUP_INFO: {
	    		// Show dialog to display track info
	    		if (playlist != null) {
		    		AudioItem track = playlist.getItem(position);
		    		if (track != null) {
		    			// Show a progress dialog, then start the task
		        	    gettingTrackInfoItem = track;
		        	    showDialog(DIALOG_GET_TRACK_INFO);
		    		}
	    		}
		        break;
			}

	    	case RINGTONE_GROUP: {
				if (!ringtoneEnabled) {
					break;
				}
				
				// The ringtone flow runs in three steps: write-settings access, then storage
				// permission, then startSetRingtone. Each step that needs the user resumes through
				// onActivityResult or onRequestPermissionsResult.
				if (!canWriteSettings()) {
					requestWriteSettings(RINGTONE_SET_REQUEST_CODE, position);
					break;
				}
				
				// If storage permission is already granted, this sets the sound at once.
				checkStoragePermission(RINGTONE_SET_REQUEST_CODE, position);
		        break;
			}
		
		    case NOTIFICATION_SOUND_GROUP: {
				if (!notificationEnabled) {
					break;
				}
				
				if (!canWriteSettings()) {
					requestWriteSettings(NOTIFICATION_SOUND_SET_REQUEST_CODE, position);
					break;
				}
				
				checkStoragePermission(NOTIFICATION_SOUND_SET_REQUEST_CODE, position);
		        break;
			}
		
		    case ALARM_SOUND_GROUP: {
				if (!alarmEnabled) {
					break;
				}
				
				if (!canWriteSettings()) {
					requestWriteSettings(ALARM_SOUND_SET_REQUEST_CODE, position);
					break;
				}
				
				checkStoragePermission(ALARM_SOUND_SET_REQUEST_CODE, position);
		        break;
			}
		
		    case SHARE_GROUP: {
		    	if (!shareContextEnabled) {
					break;
				}
				
		    	int errorId;
		    	Intent shareIntent = null;
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			String listeningToText = describeTrack(audioItem);
		    			if (listeningToText.length() == 0) {
		    				// The fallback label uses the trackIndex field, not the row that was
		    				// long-pressed.
		    				String trackLabel = TrackLabels.getLabel(this, trackIndex);
		    				listeningToText = getString(R.string.listening_to, trackLabel);
		    			}
		    			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		    shareIntent.setType("text/plain");
		    		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
		    		    
		    		} else {
		    			errorId = R.string.error_could_not_get_selected_item; 
		    			Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
		    		}
		    	} else {
		    		errorId = R.string.error_no_playlist; 
		    		Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
		    	}
		    	
		    	if (shareIntent != null) {
					startActivity(shareIntent);
		    	}
			
		    	break;
			}
		
		    case GROUP_PLAY_CACHED: {
		        // start playing selected track once it is cached
		        if (playlist != null) {
		    		AudioItem track = playlist.getItem(position);
		    		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		    			// The start request code is drawn before the intents are built. Every
		    			// PendingIntent gets its own code from RequestCodes.next, so an earlier
		    			// one with equal intents is not reused with old extras.
		    			int startPlayingCode = RequestCodes.next();
		    			Playlist cachePlaylist = playlist;
		    			String name = track.title;
		    			
		    			Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null,
		    	                this, AudioService.class);

		    			playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
		    			playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
		    			if (cachePlaylist != null) {
		    				playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", cachePlaylist.id);
		    			}
		    			// The play intent carries the playlist id, the manager's action prefix,
		    			// the title and a pending load intent.
		    			playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193304_PlaylistManager.getActionPrefix());
	    				if (name != null && !name.isEmpty()) {
		    				playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", name);
	    				}

    					// The load intent names the same playlist file as the other manager
    					// actions.
    					Intent loadIntent = Audio193304_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
		    			playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", 
		    					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

		    			// The download is given this intent to fire once the file is cached.
		    			PendingIntent startPlayingIntent = PendingIntent.getService(this, startPlayingCode, playIntent, 0);
		    			if (startPlayingIntent != null) {
		    				// When the cache service is bound, it is called directly; otherwise it
		    				// is started with a DOWNLOAD intent that carries the same pending
		    				// play.
		    				if (cacheService != null) {
								cacheService.download(track.uri, false, true, startPlayingIntent);

		    				} else {
		    					// Try to start up cache service
		    					Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, 
		    							getApplicationContext(), AudioCacheService.class);

		    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
		    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
		    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", 
		    							startPlayingIntent);
		    			        
		    					startService(cacheIntent);
		    				}

		    				getEventName();
		    				getString(R.string.Audio193304_activity_title);
		    				Analytics.trackEvent("Audio", "Play", "Audio193304");
		    			} else {
					    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
		    		}
		    	}
		        break;
			}

	    	case GROUP_DOWNLOAD: {
				if (playlist != null) {
		    		AudioItem track = playlist.getItem(position);
		    		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		    			// This works like the cached play, but with AUTOPLAY false and no play
		    			// intent.
		    			if (cacheService != null) {
		    				cacheService.startDownload(track.uri);
		    			} else {
		    				// Try to start up cache service
	    					Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, 
	    							getApplicationContext(), AudioCacheService.class);

	    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
	    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
	    			        
	    					startService(cacheIntent);
		    			}
		    		}
		    	}
		    	break;
	    	}

	    	case GROUP_CANCEL_DOWNLOAD: {
				// Cancelling works only while the cache service is bound; otherwise nothing
				// happens.
				if (playlist != null && cacheService != null) {
		    		AudioItem track = playlist.getItem(position);
		    		if (track != null) {
		    			cacheService.cancelDownload(track.uri);
		    		}
		    	}
		    	break;
	    	}

		    case GROUP_PLAY:
		    case GROUP_RESUME: {
		    	playTrack(position);

		    	getEventName();
		    	getString(R.string.Audio193304_activity_title);
		    	Analytics.trackEvent("Audio", "Play", "Audio193304");
		        break;
			}

		    case GROUP_PAUSE: {
	    		if (audioService != null && playlist != null) {
		    		// Pause and stop act only when the service plays this playlist and the row is
		    		// its current track. Long-pressing any other row does nothing.
		    		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    		
		    		if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
	    				audioService.startPosition = 0;
						audioService.setAutoResume(false);

			    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
			    				this, audioService.getClass());
						
			            startService(serviceIntent);
		    		}
	    		}
		        break;
			}

		    case GROUP_STOP: {
	    		if (audioService != null && playlist != null) {
		    		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    		
		    		if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
	    				audioService.startPosition = 0;
						audioService.setAutoResume(false);

			    		Intent serviceIntent = new Intent(audioService.getStopAction(), null,
			    				this, audioService.getClass());
			    		
			            startService(serviceIntent);
		    		}
	    		}
	    		
		        break;
			}

		    case GROUP_RESET_POSITION: {
	    		if (audioService != null && playlist != null) {
		    		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    		// If the row is playing, the service seeks to 0 and the cached progress is
		    		// reset. Otherwise only the cached progress is reset, and only when the cache
		    		// service is bound. In both cases the list is redrawn.
		    		boolean playlistItemIsPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
		    		
		    		if (playlistItemIsPlaying) {
	    				audioService.startPosition = 0;
						audioService.setAutoResume(false);

	    				audioService.seekTo(0);
			    		if (cacheService != null) {
			    			cacheService.setItemProgress(playlist.getItemUri(position), 0);
			    		}
		    		} else if (cacheService != null) {
		    			// The flag is reused here to mean that something changed and the list
		    			// needs a redraw.
		    			cacheService.setItemProgress(playlist.getItemUri(position), 0);
		    			playlistItemIsPlaying = true;
		    		}
	    			if (playlistItemIsPlaying) {
	    				RecyclerView.Adapter adapter = playlistView.getAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			}		    		
	    		}
		        break;
			}

		    case GROUP_DELETE: {
	    		if (playlist != null) {
		    		AudioItem track = playlist.getItem(position);
		    		if (track != null) {
		    			// An unbound cache service is started with a DELETE intent; a bound one is
		    			// called directly.
		    			if (cacheService == null) {
			    			// Try to start up cache service
		    				Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, 
		    						getApplicationContext(), AudioCacheService.class);

	    					cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
		    			        
		    				startService(cacheIntent);
		    			} else {
		    				cacheService.deleteItem(track.uri);
		    			}
		    		}
	    		}
		        break;
			}

		    default: {
		    	return super.onContextItemSelected(item);
		    }
    	}
		
		return true;
	}
    
    @Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Everything needed to restore the track info dialogs and the refresh state is saved. The
		// keys are declared below.
		savedState.putInt("AutoPlayTrack", autoPlayTrack);
		
		if (gettingTrackInfoItem != null) {
			savedState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		savedState.putString(LAST_BAD_7_HTML, lastBadTrackInfoHtml);
		savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the open dialog, so the description reopens where it was.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    	savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
	}

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";


	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

    	// Setup order: the controls are inflated and wired, the list view is prepared, then saved
    	// state and auto-play are restored, and the playlist is loaded or built last.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	setActivityTitle(R.string.Audio193304_activity_title);

		// The music controls come from a ViewStub. If inflating gives no view, the stub is hidden.
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps its own root id, so R.id.music_controls can
			// still find it.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			if (musicControlsViewStub.inflate() == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
    	
		// A fetch that was in progress counts like an open track info dialog, and both select the
		// age passed to loadPlaylist below.
		boolean savedTrackInfo = false;
        Bundle extras = savedState;
    	if (extras != null) {
    		// show track info previously shown
        	savedTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
        	showingTrackInfo = savedTrackInfo;

        	lastBadTrackInfoHtml = savedState.getString(LAST_BAD_7_HTML);
			// When this is non-null, onPrepareDialog restarts the fetch as the managed progress
			// dialog is restored.
			gettingTrackInfoItem = (AudioItem)savedState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null) {
	    		savedTrackInfo = true;
			}

			
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);

        	trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
        	
        	statusText = savedState.getString(STATUS_TEXT);
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
        	needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
        	playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    	}
    	
        final Intent intent = getIntent();
        if (intent != null) {
        	// A saved value takes priority over the launch intent, so rotation does not repeat an
        	// auto-play that was already consumed.
        	autoPlayTrack = (savedState != null ? savedState.getInt("AutoPlayTrack", -1)
        			: intent.getIntExtra("AutoPlayTrack", -1));
 
        	intent.getBooleanExtra("fromNotification", false);
        }
        
    	// Cleared here, so nothing plays track 0 unless it is requested later.
    	playFirstPending = false;
    	// Only when the manager is idle does this activity start a load. Otherwise the running
    	// job's broadcast delivers the playlist.
    	if (!Audio193304_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio193304_track_types, R.array.Audio193304_track_files);
    		if (playlistExpandable) {
        		needRefreshAction = true;
    			// With no track info shown and no fetch pending, the maximum age is one day;
    			// otherwise it is 0.
    			boolean cacheHasExpired = showingTrackInfo || savedTrackInfo ? false : true;
    			if (cacheHasExpired) {
    	    		loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
    			} else {
    	    		loadPlaylist(0);
    			}
    			
            } else {
	    		// A list that needs no expansion is built directly from the four resource arrays,
	    		// and the adapter is set at once.
	    		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    		builder.name = PLAYLIST_ID;
	            
	    		Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, 
	    				R.array.Audio193304_track_files, 
	    				R.array.Audio193304_track_titles, 
	    				R.array.Audio193304_track_descriptions, 
	    				R.array.Audio193304_track_types);
	    		resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
	    		resourceBuilder.shuffleMode = getShuffleMode();
	    		resourceBuilder.repeatMode = getRepeatMode();
	    		resourceBuilder.id = getClass().getName();
	    		playlist = resourceBuilder.build();
	    		
	    		setupPlaylistAdapter();
	    	}
		} else {
			// When the activity is recreated, the saved flags are kept. Only a fresh start works
			// them out again. The chained assignment gives both fields the same value.
			if (savedState == null) {
	        	needRefreshAction = 
	        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio193304_track_types, R.array.Audio193304_track_files);
			}
			if (Audio193304_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
    	
    	// The volume keys adjust the music stream while this screen is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
    	// -1 takes the colors from the toolbar theme.
    	setColor(-1);
	}

    private void setupPlaylistAdapter() {
        if (playlistView == null) {
        	return;
        }
        	
        // The adapter is created once and later only receives the new playlist, so the view keeps
        // one adapter.
        if (playlistView.getAdapter() == null) {
        	PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193304);
        	
        	playlistView.setAdapter(adapter);
		} else {
  			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
  			if (adapter != null) {
  				adapter.setPlaylist(playlist);
  			}
		}
        
        // The first visible row saved by saveListPosition is scrolled to after each playlist
        // change.
        restoreListPosition();
        
        // This follows the same auto-play rule as onServiceConnected. Whichever runs while both
        // the playlist and the service exist starts the track.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

	            autoPlayTrack = -1;
			} else {
				// With no pending request, it returns before clearing playFirstPending.
				if (!playFirstPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	            	playTrack(0);
				}
			}

			playFirstPending = false;
		}
    }

    @Override
 	protected final boolean shouldShowAds() {
 	   // Ads are shown only when the static gate allows "none".
 	   if (adGate.isEnabled(this, "none")) {
 	       return true;
 	   }
 		
 	   return false;
 	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With sharing on, the share item is shown as an action with a share icon; otherwise it is
		// removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		
		// The refresh item is kept for expandable lists. A progress that was requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			// Store a reference to the refresh item so that we can
	        // start/stop the progress indicator.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		
		// Finishes through the parent's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Any item not handled here goes on to the parent class. The shuffle entries change the
    	// mode and still let the parent see the item.
    	boolean handled = true;
        switch(item.getItemId()) {

        	case R.id.goto_current_track: {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		break;
        	}

            case R.id.repeat_mode_off: {
            	// The repeat entries work only once a playlist exists; without one, the item
            	// passes to the parent.
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
            	} else {
            		handled = false;
            	}
        		break;
        	}
        
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	} else {
            		handled = false;
            	}
        		break;
        	}

            case R.id.repeat_mode_all: {
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	} else {
            		handled = false;
            	}
        		break;
        	}
        		
            // No toast is passed, so the menu changes the mode silently.
            case R.id.shuffle_mode_on: {
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	handled = false;
        		break;
        	}
        
            case R.id.shuffle_mode_off: {
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	handled = false;
        		break;
        	}
        
            case R.id.share: {
            	String listeningToText = "";
            	// A prepared service shares its now-playing text plus the current item's URL.
            	// Without it, the local current item is described. If both give nothing, a track
            	// label is used.
            	if (audioService != null && audioService.isPrepared()) {
            		String trackTitle = audioService.getNowPlayingText();
            		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            			listeningToText = getString(R.string.listening_to, trackTitle);
            		}

            		AudioItem currentItem = audioService.getCurrentItem();
            		if (currentItem != null && currentItem.hasShareableUrl()) {
            			String url = currentItem.uri;
            			listeningToText += (listeningToText.length() > 0 ? " " : "") + url;
            		}
    			
            	} else if (playlist != null) {
    				// An index of -1 means no item is selected, and the text stays empty.
    				int currentIndex = playlist.getCurrentIndex();
    				
    				if (currentIndex != -1) {
    					AudioItem currentItem = playlist.getCurrentItem();
    	        		listeningToText = describeTrack(currentItem);
    				}

				}

            	// An empty result falls back to the label for trackIndex.
            	if (listeningToText.length() == 0) {
    				String trackLabel = TrackLabels.getLabel(this, trackIndex);
    				listeningToText = getString(R.string.listening_to, trackLabel);
    			}
            	
            	final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
            	startActivity(shareIntent);
            	
        		break;
        	}
        		
            case R.id.refresh: {
            	// The scroll position is saved first, because the expanded list replaces the
            	// adapter's contents.
            	saveListPosition();
            	expandPlaylist();
        		getEventName();
        		getString(R.string.Audio193304_activity_title);
        		Analytics.trackEvent("Audio", "Refresh", "Audio193304");

        		Analytics.logDetail("Audio", "Refresh", null);
        		        		
        		break;
        	}
        	
            case R.id.stop: {
            	if (audioService != null) {
	        		startService(
	        				new Intent(audioService.getStopAction(), null,
	        						this, audioService.getClass()));
            	}
        		break;
        	}
        	
        	default: {
        		handled = false;
        	}
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    
    @Override
    public void onDestroy() {
    	// The task is cancelled and the references are dropped, so late callbacks find no item.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	gettingTrackInfoItem = null;
		audioService = null;

    	// The timer stops, so no ticks run after destruction.
    	blinkTimer.stop();
    	super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        // Managed dialogs are created once per id and reused; onPrepareDialog refills them each
        // time they are shown.
        switch(id) {
        	case DIALOG_TRACK_INFO: {
		    	LayoutInflater factory = LayoutInflater.from(this);
		        // The inflated view is kept, because onPrepareDialog and onSaveInstanceState look
		        // up its children.
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

		        dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.track_info_dialog_title)
		    	.setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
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
        	}

        	case DIALOG_GET_TRACK_INFO: {
		    	ProgressDialog progressDialog = new ProgressDialog(this);
		    	dialog = progressDialog;
		    	
		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		    	
		    	// Cancelling stops the task and removes the dialog. With no task running, the
		    	// dialog just closes.
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
					public void onCancel(DialogInterface cancelledDialog) {
		    			if (trackInfoTask != null) {
		    				trackInfoTask.cancel(true);
		    				trackInfoTask = null;
		    				gettingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
		    			}
					}
		    	});
		    	
		    	break;
        	}
        	
        	default: {
        		dialog = super.onCreateDialog(id);
        	}
        }
        
        return dialog;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The result is matched to a ringtone type by request code, and it uses the track index
        // stored when the request started. A refusal does nothing.
        switch (requestCode) {
                case RINGTONE_SET_REQUEST_CODE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case NOTIFICATION_SOUND_SET_REQUEST_CODE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case ALARM_SOUND_SET_REQUEST_CODE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		// The pending pair is cleared for every code, so each request runs at most once.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen continues the ringtone flow with the storage
		// check if access was granted; otherwise the request is dropped.
		if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
		    	if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
		    		checkStoragePermission(pendingRequestCode, pendingTrackIndex);
		    	}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
	public void onStop() {
		// Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters
		// the receivers, drops cached views and stops the progress. onStart restores each of
		// these.
		super.onStop();
		
		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio193304_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
	    // The sync task is cancelled, so it stops going through the list.
	    if (cacheTask != null) {
    		cacheTask.cancel(true);		      
    		cacheTask = null;
	    }
	    
	    // The audio connection is released even if it never connected, because bindRequested is
	    // set when bindService is called.
	    if (serviceBound || bindRequested) {
	    	unbindService(audioConnection);
	        serviceBound = false;
	    }
	    // The cache service was bound alongside the audio service in onStart, so bindRequested
	    // covers it too.
	    if (cacheBound || bindRequested) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    }
	    bindRequested = false;
	    
	    if (audioServiceReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (ringtoneReceiver != null) {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver != null) {
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    
		// These views are looked up again on next use, since the layout may have changed by then.
		titleText = null;
        seekBar = null;
        
        stopRefreshing();
	}
    
    
	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, the manager's stored status decides: EXPANDED starts a new
		// expansion, SAVED loads the stored file with a maximum age of one day, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// The status is read from storage, because no receiver was registered while the
			// activity was stopped.
			PlaylistStatus status = Audio193304_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the service
		if (!serviceBound && !bindRequested) {
			// The flag is set before the calls, so a second onStart before the connection arrives
			// does not bind twice.
			bindRequested = true;
	        Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, 
	        		this, AudioService.class);
	        startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
		    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		    // The cache service is bound beside it, so downloads and deletions go to it directly.
		    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers are created only when onStop has set them to null, so each one is
		// registered at most once per start.
		if (audioServiceReceiver == null) {
            // Create the filter to receive broadcasts named in these categories
            IntentFilter audioServiceFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
		    audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
		    audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
		    audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    // Create a local client receiver instance
			audioServiceReceiver = new AudioServiceReceiver();
	
		    // Set up the local broadcast receiver
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		    }
		}
		
		// Listens for the two results of SetRingtoneService.
		if (ringtoneReceiver == null) {
		    // Create the filter to receive broadcasts named in these categories
		    IntentFilter ringtoneServiceFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
		    ringtoneServiceFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
		    ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // Create a local client receiver instance
		    ringtoneReceiver = new SetRingtoneReceiver();

		    // Set up the local broadcast receiver
		    if (ringtoneReceiver != null) {
		    	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
		    }
		}
		
		// Listens for the playlist manager's five broadcasts.
		if (playlistReceiver == null) {
	        // Create the filter to receive broadcasts named in these categories
	        IntentFilter playlistManagerFilter = new IntentFilter("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.ERROR");
		    playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
		    // Create a local client receiver instance
			playlistReceiver = new PlaylistManagerReceiver();
	
		    // Set up the local broadcast receiver
		    if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
		    }
		}
		
	    // The UI is drawn from whatever service state is already known. The connection callback
	    // redraws it later.
	    updatePlaybackUi();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress before the parent keeps its retained
		// object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position and track state are saved each time the activity is paused, so a
		// later restoreListPosition finds them.
		saveListPosition();
		
		configChanging = false;
	}

	private boolean isCurrentPlaylistPlaying() {
		// A null service, a null playlist, or a service holding another playlist gives false. Most
		// UI updates and the broadcast receiver depend on this test.
		return audioService != null 
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasCachedFile(String fileName) {
		// The cache service, which must be bound, maps a file name to a path, and the file must
		// exist there. A null or empty name gives false.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}
    
	private void restoreListPosition() {
    	// Position 0 is used when nothing was saved.
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	if (settings != null) {
    		int listIndex = settings.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		
		// NO_POSITION, for example when no row is fully visible, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", listIndex);
    			
    			// The player state and current index are stored with the scroll position.
    			if (playlist != null) {
    				editor.putString(PLAYER_STATE, playlist.playerState.name());
    				int currentTrackIndex = playlist.getCurrentIndex();
    				editor.putInt(CURRENT_TRACK, currentTrackIndex);
    			}
    			editor.commit();
    		}
    	}
	}

	/**
	 * Reconciles the cache item states with the playlist and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * The task reads the activity's fields from the background thread, so the activity must be
		 * assigned before execute.
		 */
		Audio193304 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params) {
			// Becomes true whenever a cache entry is changed, and onPostExecute then redraws the
			// list.
			boolean changedSettings = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CachePreferences.isCacheEnabled();
				boolean isOfflineQueueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// An item counts as playing only if the service holds this playlist; otherwise
					// an empty item is compared, so no row counts as playing.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem servicePlaylistItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String downloadItemUrl = audioItem.uri;

							// Each row's cache entry is reconciled with the files on disk and with
							// the service state. The loop stops early once the task is cancelled.
							boolean isPlayingItem = audioItem.isSameAs(servicePlaylistItem);

							if (activity.cacheService.hasItem(downloadItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(downloadItemUrl);
								// A downloaded entry is kept only while caching is on and its file
								// exists. An entry marked DOWNLOADED without the flag gets the
								// flag back when the file is found, and otherwise falls back to
								// NONE.
								if (cacheItem.downloaded) {
									if (!(isCacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(downloadItemUrl, false);
										changedSettings = true;
									}

								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// verify file exists
									if (isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(downloadItemUrl, true);
									} else {
										activity.cacheService.setItemState(downloadItemUrl, CacheState.NONE);
									}
									changedSettings = true;
								}

								CacheState state = cacheItem.state;
								// Queued items start downloading when auto download is on. A
								// PLAYING or STREAMING entry for a row that isn't the one playing
								// becomes STOPPED.
								if (isOfflineQueueEnabled && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlaying || !isPlayingItem)) {
									activity.cacheService.setItemState(downloadItemUrl, CacheState.STOPPED);
									changedSettings = true;
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (isPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(downloadItemUrl, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(downloadItemUrl, CacheState.PLAYING);
									}
									changedSettings = true;

								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(downloadItemUrl, CacheState.PAUSED);
									changedSettings = true;
								}
							}
						}
					}
				
				} else {
					// Without a service, only the downloaded flags are checked against the files.
					// Entries that need no change are skipped with continue.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String downloadItemUrl = audioItem.uri;

							if (activity.cacheService.hasItem(downloadItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(downloadItemUrl);
								if (cacheItem.downloaded) {
									if (isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(downloadItemUrl, false);

								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									// verify file exists
									if (isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(downloadItemUrl, true);
									} else {
										activity.cacheService.setItemState(downloadItemUrl, CacheState.NONE);
									}
								}
								changedSettings = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
		     
			return changedSettings;
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean changedSettings) {
			// The list is redrawn only if the task finished uncancelled and changed something.
			if (!isCancelled() && changedSettings && activity.playlistView != null) {
	            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}
	}
	
    @Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
    		return;
    	}
		
		playTrack(position);
		
        getEventName();
		getString(R.string.Audio193304_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193304");
	}

}
