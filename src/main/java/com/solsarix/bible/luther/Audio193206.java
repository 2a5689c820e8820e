/*
 * Runs an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The list is built directly from resource arrays, or, when expandable, obtained from
 * Audio193206_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the service fields are only usable between those
 * calls. Player changes arrive through AudioServiceReceiver and drive the seek bar, time labels,
 * title and play/pause buttons. Track info, sound setting with its permission steps, sharing and
 * cache actions run from the options and context menus.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio193206 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {


    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it, so a recreated dialog reopens at
     * the same place. Each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2: onPrepareDialog reads them, hiding each
     * section whose string is null or empty, and they travel through the instance state so the
     * dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line server status text built by showTrackInfo for live streams; file and asset
     * lookups set it to empty, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The inflated content of dialog 2, created in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children, so it is null until that dialog has been created
     * once.
     */
    private View trackInfoView;

    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no listening text can be
     * made from the chosen or current item.
     */
    int lastTrackIndex = -1;

    /** The AudioItem whose track info is being fetched. */
    AudioItem gettingTrackInfoItem;

    /** The task used to get track info. */
    TrackInfoTask trackInfoTask;

    /** The stream URL of the last bad 7.html lookup. */
    volatile String lastBad7Html;

    /** Whether the playlist can be refreshed or saved. */
    private boolean playlistExpandable;

    /** Whether playlist auto-play is pending and should start when the service is connected. */
    private boolean autoPlayPending;


	/** Whether the activity is retaining its instance across a configuration change. */
	private boolean retainingInstance;

    /** The list view. */
    protected RecyclerView recyclerView;

    /** The list view's layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh action item in the action bar. */
    private MenuItem refreshMenuItem;

	/** Whether to start the progress spinner when the refresh menu item becomes available. */
	private boolean startProgressWhenReady;

    /** Whether the app should use a menu item to refresh the audio list. */
    private boolean needRefreshAction;

    private PendingTask trackInfoLoader;

    /** @see #setAsSound(int, int)  */
    private int pendingType = -1;
    /**
     * Together with pendingType, holds the sound request that waits on a permission answer; -1 in
     * both means nothing is pending. They are set before each prompt, read back in
     * onRequestPermissionsResult and onActivityResult, and reset to -1 once the request is
     * finished or declined.
     */
    private int pendingTrackIndex = -1;

    /** The currently selected playlist. */
    private Playlist playlist;

    /** The current status text. */
    private String statusText;

    /** The seek bar used when a track is playing or paused. */
    private SeekBar seekBar;

    /** The label for the current time, next to the seek bar. */
    private TextView timeCurrent;
    
    /** The label for the total time, next to the seek bar. */
    private TextView timeTotal;
    
    /** The label for the track title and playback state, under the seek bar. */
    private TextView trackTitle;

    /** The image button used to start playing a track. */
    private ImageButton playButton;

    /** The image button used to pause playback. */
    private ImageButton pauseButton;

    /** The default type of player used by this activity. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and only its text replaced, so a quick series of shuffle or
     * repeat messages updates the toast on screen instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls; applyThemeColor replaces it with the toolbar theme's text color
     * or with the color passed through applyColors, and until then it keeps this initial value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their idle modes; applyThemeColor first copies
     * primaryColor into it and then, when a toolbar theme exists, derives a secondary color from
     * primaryColor.
     */
    private int accentColor = -536870913;

    /** The background color set from app settings. */
    private int backgroundColor;

    /** Whether the activity is bound to the audio service. */
    private boolean serviceBound = false;

    /** Whether the activity is binding to the audio service. */
    private boolean serviceBinding = false;

    /** The service that plays MP3s in the background. */
    private AudioService audioService;

    /** Whether the activity is bound to the audio cache download service. */
    private boolean cacheServiceBound;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** The manager of multiple local broadcast receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** The BroadcastReceiver that tells us about changes to the audio player. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The broadcast receiver for the service that sets ringtones, notification sounds and alarm sounds. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The broadcast receiver for the service that manages playlists. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which context menu entries exist: onCreateItemContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected checks the flag again before acting.
     * With these initial values the ringtone, notification and alarm entries are off and the share
     * entry is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean contextShareEnabled = true;
    /**
     * Governs the action bar share item in onCreateOptionsMenu: kept and forced into the bar when
     * true, removed from the menu when false.
     */
    private boolean shareActionEnabled = true;

    /**
     * Whether the current time label is visible, when the label is
     * being cycled between visible and hidden states.
     */
    private boolean blinkVisible = false;

    /**
     * A background pass that reconciles cache entries with files on disk and the player state;
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /** Posts track info results to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * The timer that toggles the current time label between visible and hidden states
     * while playback is paused.
     * 
     * @see #blinkVisible
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag, so the label alternates on every tick; ticks before the label has
            // been looked up do nothing.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The display rotation when the activity was created. */
    private int displayRotation = -1;
    
    /**
     * Track to start automatically once both playlist and service are available, taken from the
     * launching intent's AutoPlayTrack extra or from saved state; -1 means none, and it returns to
     * -1 after the first attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;

	/**
	 * Starts displaying the "refresh action in progress" indicator.
	 */
	private void startRefreshProgress()
	{
		// If the refresh item is known, its action view is expanded at once; otherwise the request
		// is remembered in startProgressWhenReady and onCreateOptionsMenu calls this again once it
		// finds the item. Example: an expansion begun in onCreate runs before the menu exists, so
		// the flag becomes true and the spinner appears when the menu is built.
		boolean startNow = true;
		
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startNow = false;
		}

		startProgressWhenReady = startNow;
	}

	/**
	 * Collapses the action view if the item exists and always clears the pending flag, so a
	 * spinner requested before the menu was built is not started afterwards.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
	}

    private static boolean defaultEnabled = true;
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated to the shared static AdGate, given this activity and the key
        // "none".
        return Audio193206.adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio193206_activity_title);
    }

    @Override
    protected final void applyColors(int backColor, int textColor) {
        // A backColor of -1 means no background override: backgroundColor and the controls bar
        // keep their values, while the text color is still applied below.
        if (backColor != -1) {
            backgroundColor = backColor;

            LinearLayout mViewContents =(LinearLayout)findViewById(R.id.music_controls);
            if ( mViewContents != null ) {
                mViewContents.setBackgroundColor(backgroundColor);
            }
        }

        // applyThemeColor treats -1 as "take it from the theme", so a textColor of -1 here
        // recomputes the tints from the toolbar theme.
        applyThemeColor(textColor);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself is handed over through the
        // manager's static setLoadedPlaylist just before the service starts. loadPlaylist and
        // expandPlaylist use the same Audio193206_playlist.json name, so all three act on one
        // file.
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193206.PlaylistManager.action.SAVE", null, this,
                Audio193206_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193206_playlist.json");
        Audio193206_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    
    private void stopTimeBlink() {
        
        // Stopping the timer can leave the label hidden mid-blink, so it is forced visible
        // afterwards; with no timer or no label found yet nothing changes.
        if ((blinkTimer != null) &&
            (timeCurrent != null)) { 
            
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);    
        }
    }
    
    private String getListeningText(AudioItem audioItem) {
        
        // Builds the text from the title, with album, artist and year in parentheses joined by
        // commas in that order, then appends the URI when hasShareableUrl is true. Example: title
        // "Psalm 23", no album, artist "Reader", year "1999" gives "Psalm 23 (Reader, 1999)".
        // Without a title the URI alone is used and nothing is appended. An empty result is
        // returned as "" so callers can detect it; anything else is wrapped in the listening_to
        // string.
        String listeningTo = "";
        
        if (audioItem != null) {
            
            String title = audioItem.title;
            
            // A null or empty title falls back to the URI; if the URI is empty too, the result
            // stays empty.
            if ((title == null) || (title.length() <= 0)) {
                
                String fileName = audioItem.uri;
                
                if ((fileName != null) && (fileName.length() > 0))
                    listeningTo = audioItem.uri;
            }
            else {
                
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                
                boolean hasAlbum = ((album != null) && (album.length() > 0))? true: false;
                boolean hasArtist = ((artist != null) && (artist.length() > 0))? true: false;
                boolean hasYear = ((year != null) && (year.length() > 0))? true: false;
                
                // Parentheses are only added when at least one of the three details is present; a
                // bare title is used unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                
                    listeningTo = title + " (";

                    if (hasAlbum) {
                        
                        listeningTo += album;
                        
                        if (hasArtist)
                            listeningTo += ", " + artist;
                        
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else if (hasArtist) {
                        
                        listeningTo += artist;
                        
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else {
                        if (hasYear)
                            listeningTo += year;
                    }
                    
                    listeningTo += ")";
                }
                else
                    listeningTo = title;
                
                if (audioItem.hasShareableUrl()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";

                    listeningTo += audioItem.uri;
                }
            }
        }
        
        return listeningTo.length() > 0 ? this.getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age
     * along; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver. Callers pass either one day (24 × 60 × 60 × 1000 = 86,400,000 ms)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193206.PlaylistManager.action.LOAD", null, this,
                Audio193206_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193206_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called by the stream callback, by IoErrorRunnable and directly from onPrepareDialog. The
     * task and item references are cleared at once on the calling thread, while the view work is
     * posted to handler, which was created with the activity and so runs it on the activity's
     * thread. The posted work closes progress dialog 3, fills the trackInfo fields and opens
     * dialog 2; artist, album and year are blanked because this path has none.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    
                    Audio193206.this.removeDialog(3);
                    
                    String shoutcastText;
                    // Metadata is used only when it is non-null and not the exact object returned
                    // by TrackMetadata2.empty(); the test is by reference, so that marker shows
                    // just the item title with no server section.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the item title and song title are joined by two line
                        // separators, leaving a blank line between them.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio193206.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio193206.this.trackInfoTitle = item.title;
                        }

                        // A nonzero status is shown as online; 0 is shown as offline.
                        shoutcastText = Audio193206.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio193206.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + Audio193206.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + Audio193206.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + Audio193206.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio193206.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio193206.this.trackInfoShoutcast = shoutcastText;
                    Audio193206.this.trackInfoArtist = "";
                    Audio193206.this.trackInfoAlbum = "";
                    Audio193206.this.trackInfoYear = "";
                    Audio193206.this.trackInfoDescription = item.description;
                    Audio193206.this.trackInfoScrollY = 0;
                    
                    Audio193206.this.showingTrackInfo = true;

                    Audio193206.this.showDialog(2);

                    // The analytics label depends on whether the item URL differs from
                    // lastBad7Html at display time; a null URI also counts as invalid.
                    String event = Audio193206.this.isDifferentFromLastHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Audio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * Returns "audio_event": the lower-cased activity type plus a fixed suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * SEQUENTIAL resets the drawable and uses the accent tint; SHUFFLE keeps whatever drawable is
     * set and uses the primary tint, so active shuffle stands out. Any other mode resets the
     * drawable with the accent tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (button != null) {

            int tintMode;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintMode = accentColor;
                    break;
                }
                case SHUFFLE: {
                    tintMode = primaryColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(tintMode, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. On SHUFFLE the activity's list is shuffled first, and the service's list
     * is shuffled only when hasSameOrder says its order differs from the activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        
        if (currentPlaylist != null) {
            
            currentPlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                
                boolean sameList = false;
                
                if (playlist != null) {
                    sameList = currentPlaylist.hasSameOrder(playlist);
                }
                
                if (! sameList)
                    currentPlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode parses back with valueOf,
        // so the choice survives restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    
    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
     * primary tint, ALL_TRACKS the plain icon in the primary tint. In the ALL_TRACKS case the
     * theme colorPrimary filter set inside the case is replaced by the primaryColor filter applied
     * after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {

            int tintMode;

            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintMode = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintMode = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintMode = primaryColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(tintMode, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Shuffle and repeat modes live in this named preference file, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored and null only when no preferences object is available. A
     * stored string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        
        SharedPreferences prefs = getPrefs();
        
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

	/**
	 * Same as loadRepeatMode for shuffle: SEQUENTIAL by default, null only without preferences,
	 * and an unknown stored name throws.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
        
        SharedPreferences prefs = getPrefs();
        
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
    
    
    /**
     * Stored preferences win; the playlist, then the service, then OFF are consulted only when
     * loadRepeatMode returns null. Since a missing stored value already yields OFF, the fallbacks
     * apply only when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    
    /**
     * Same precedence as getRepeatMode: stored mode, then playlist, then service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        
        if (shuffleMode == null) {

            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved; this uses
     * the activity's own getPreferences file, not getPrefs.
     */
    private void restoreListPosition() {
        
        int index = 0;
        
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }
    
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, which is stored as 0. With a playlist, the player state name and current
     * index are written in the same commit.
     */
    private void saveListPosition() {
        
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /**
     * A playlist built without adding tracks, carrying the name, id and current modes, is handed
     * to the manager statically, and the intent names the four resource arrays used to fill it.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file. The result
     * returns as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.solsarix.bible.luther.Audio193206.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193206_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193206/playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id used when onCreate builds a non-expandable list
        // directly.
        builder.id = getClass().getName();
        Audio193206_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193206_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193206_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193206_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193206_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193206_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		startRefreshProgress();
    }

    /**
     * Checks the storage permission. If it has been granted, sets the indicated audio track
     * as the phone's ringtone, notification sound or alarm sound; otherwise asks the user for it.
     * If the user declines, {@link #pendingType} and {@link #pendingTrackIndex} are reset.
     *
     * @param ringtoneType the menu group of the sound to set (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex the index of the item in the playlist
     * @see #setAsSound(int, int)
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex) {

        // The request is recorded first so the dialog listeners and onRequestPermissionsResult can
        // find it; the permission request code is the menu group itself, 1 to 3.
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean granted = (permission == PackageManager.PERMISSION_GRANTED);

        if (granted) {
            // Menu group 3 maps to type 4 because setAsSound takes RingtoneManager types:
            // TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Example: the alarm entry
            // for track 5 calls setAsSound(5, 4).
            switch (ringtoneType) {
                case 1: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }

            // Granted already, so the sound was handled here and nothing is left pending.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
        else {

            // When the system says a rationale is due, the message is shown first and the request
            // is made only after OK; Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {

                                        // pendingType is read when the button is pressed, so the
                                        // request code is the group recorded above.
                                        ActivityCompat.requestPermissions(Audio193206.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt appears directly; its answer reaches
                // onRequestPermissionsResult with the group as request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        }
    }

    /** Request code used when asking for permission to write system settings. */
    static final int MANAGE_WRITE_SETTINGS = 50;

    /**
     * Requests permission to write settings.
     *
     * @param ringtoneType the menu group of the sound to set
     * @param trackIndex the index of the item in the playlist
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {

        // Stored before the dialog so onActivityResult can continue the same request when the
        // settings screen returns.
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Opens the write-settings screen for this app's package; its
                                // return reaches onActivityResult with MANAGE_WRITE_SETTINGS,
                                // which moves on to the storage step if writing is now allowed.
                                Intent settings = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(android.net.Uri.parse("package:com.solsarix.bible.luther"));

                                startActivityForResult(settings, MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

	/**
	 * Sets the audio track identified by trackIndex as the phone's ringtone, notification sound or alarm sound.
	 * 
	 * @param trackIndex identifies the item in the playlist
	 * @param ringtoneType determines the type of the audio track to save as a sound
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {

        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, phone
        // hardware for ringtones; the first failure shows a long toast and stops. The work itself
        // is done by SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
        // SetRingtoneReceiver listens for. ringtoneType must be 1, 2 or 4, because the failure
        // messages go through getSoundTypeName, which throws for other values.
        boolean mounted = isExternalStorageMounted();

		// If external storage is not mounted, then tell user audio won't be set as a sound
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the indicated playlist item
		AudioItem item = null;
		Playlist currentPlaylist = playlist;

		if (currentPlaylist != null) {
            // An out-of-range index leaves item null and ends in the could-not-get-item toast
            // instead of an exception.
            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }
		} else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// If it's a live stream, tell the user it can't be set as a ringtone, notification sound or alarm sound
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Without phone hardware a ringtone can't be set
		if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Use a local service to do the work
		Intent intent = new Intent(this, SetRingtoneService.class);

		// The service needs the AudioItem
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);

		// The service needs the current playlist's folder name
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

		// The service needs the ringtone type
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}
	
	/**
	 * A missing TelephonyManager counts as phone hardware, so the ringtone option stays available;
	 * only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhoneHardware() {
		
        TelephonyManager tm = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
        
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
     * Checks whether there's a "mounted" external storage device
     * that can be used to store audio files.
     * 
     * @return true if external storage is mounted; false if not
     *  
     * @see Environment#getExternalStorageState()
     * @see Environment#MEDIA_MOUNTED
     */
    private static boolean isExternalStorageMounted() {
        
        String state = Environment.getExternalStorageState();
        
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Maps a RingtoneManager type (1, 2 or 4) to its label for user messages; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringResId;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        
        return this.getString(stringResId);
    }
    
	/**
	 * The label is found on first use and kept in the field; when the view is missing the call
	 * does nothing.
	 */
	private void setCurrentTime(String text) {
		
		if (timeCurrent == null)
		    timeCurrent = (TextView)findViewById(R.id.time_current);
		
	    if (timeCurrent != null)
	        timeCurrent.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if (timeTotal == null)
		    timeTotal = (TextView)findViewById(R.id.time_total);
		
	    if (timeTotal != null)
	        timeTotal.setText(text);
	}
	
	/**
	 * statusText is stored even when the view is missing, because updatePlayerControls and the
	 * state receiver compare against it and it is saved with the instance state.
	 */
	private void setTrackTitle(String text)
	{
	    statusText = text;
	    
		if (trackTitle == null)
		    trackTitle = (TextView)findViewById(R.id.track_title);
		
	    if (trackTitle != null)
	        trackTitle.setText(text);
	}

    /**
     * Null or empty messages are ignored; the single toast is created with empty text on first use
     * and reused afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist's current index is moved first, even when playback then cannot start. The item
     * comes from the adapter, and without it or without a bound service nothing is sent; otherwise
     * the service receives this playlist, a start position of 0, auto-resume off and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(trackIndex): null;
        
        if ((item == null) || (audioService == null))
            return;
        
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing trackTitle makes the next setTrackTitle look the label up again and lets
        // updatePlayerControls put the new track's text on it.
        trackTitle = null;
        // When the service is not yet bound the same intent is used to bind, and
        // onServiceConnected refreshes the controls; otherwise they are refreshed now.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlayerControls();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With both playlist and service present, a pending autoplay starts
     * only if the service is stopped, or paused on a different playlist, so playback of this list
     * is not restarted. autoPlayTrack takes precedence over autoPlayPending, which starts from
     * track 0.
     */
    private void refreshPlaylistView()
    { 
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193206));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        restoreListPosition();
        
        if ((playlist != null) && (audioService != null)) {
            
            if (autoPlayTrack >= 0) {
                
                boolean sameSongList = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && (! sameSongList)))
                    playTrack(autoPlayTrack);
                
                autoPlayTrack = -1;
                
            } else if (autoPlayPending) {
                
                boolean sameSongList = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && (! sameSongList)))
                    playTrack(0);
            }
            else
                return;
            
            // Reached after either autoplay branch, so the request is consumed whether or not
            // playback began.
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio193206_activity_title);
        
        // The controls layout is inflated into the music_controls stub; NO_ID keeps the inflated
        // root's own id, and the stub is hidden when nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each control that exists gets this activity as click listener; onClick tells them apart
        // by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
            
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view, since it is configured here directly; its
        // adapter is attached later in refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was showing or being fetched before the activity was recreated
        boolean trackInfoPending;

        // Restores the track info and refresh state written by onSaveInstanceState; a saved
        // GettingTrackInfo item means a lookup was in flight, which also counts as pending.
        if (savedInstanceState != null) {
            
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back on the title label at once, before any service
            // connection.
            if (statusText != null)
                this.setTrackTitle(statusText);
            
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null) {
            
            // Saved state wins over the launching intent, and onSaveInstanceState stores -1 once
            // autoplay was consumed, so recreation does not repeat it.
            this.autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list to PlaylistManagerReceiver.
		boolean loadingOrExpanding = Audio193206_PlaylistManager.isLoadingOrExpanding(this);
		
		// When the manager is idle: an expandable list is loaded or expanded through the playlist
		// manager, and any other list is built at once from the resource arrays.
		if (! loadingOrExpanding) {
			
			// An expandable list is refreshable, so the refresh action is turned on and the list
			// comes from the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193206_track_types, R.array.Audio193206_track_files);
			
			if (playlistExpandable) {
				
				needRefreshAction = true;
				
				// Normally a cached file up to one day old (86,400,000 ms) is accepted; when track
				// info was showing or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				
				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored modes and shown without the manager.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio193206/playlist_12";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio193206_track_files, R.array.Audio193206_track_titles, R.array.Audio193206_track_descriptions, R.array.Audio193206_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = this.getClass().getName();
				
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			
			// On a fresh start the expandable flag is computed here; after recreation the values
			// restored above are kept.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193206_track_types, R.array.Audio193206_track_files);
			    
			    needRefreshAction = playlistExpandable;
			}

	        // Only an expansion in progress shows the refresh spinner; a plain load does not.
	        boolean expanding = Audio193206_PlaylistManager.isExpanding(this);
	        
	        if (expanding)
	            startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 lets applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * With -1 the primary color becomes the toolbar theme's text color, or keeps its current value
     * when no such theme attribute exists; any other value is used directly. The accent starts
     * equal to the primary and becomes the theme's secondary color for it when a toolbar theme
     * exists. Play, pause, prev, next and the three labels get the primary color; shuffle and
     * repeat get the accent, which the icon updaters later adjust per mode.
     */
    private void applyThemeColor(int textColor) {

        if (textColor == -1) {
            int audioTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (audioTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, audioTheme));

                primaryColor = textColor;
            }
        } else
            primaryColor = textColor;

        accentColor = primaryColor;
        int audioTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (audioTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, audioTheme), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(primaryColor);

        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(primaryColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
        if (timeTotalLabel != null)
            timeTotalLabel.setTextColor(primaryColor);
    }

    /**
     * Each time the menu is shown, the submenu entries matching the current modes are checked: any
     * shuffle mode but SEQUENTIAL checks shuffle-on, and any repeat mode but ONE_TRACK or
     * ALL_TRACKS checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {

                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                int menuId = R.id.repeat_mode_off;
                
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                MenuItem repeatItem = subMenu.findItem(menuId);
                
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched; both are managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState reach its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissal by OK or cancel clears showingTrackInfo, so saved
                                // state no longer marks the dialog as showing.
                                Audio193206.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio193206.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the item and
                // removes the dialog so it is built anew next time; with no task running, nothing
                // is cleared.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio193206.this.trackInfoTask != null) {
                                    Audio193206.this.trackInfoTask.cancel(true);
                                    Audio193206.this.trackInfoTask = null;
                                    Audio193206.this.gettingTrackInfoItem = null;
                                    Audio193206.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (artist, album, year, stream info, description) has a
        // heading, a divider line and a text view that are shown together when its string is
        // non-empty and set to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView text;
                View heading;
                View line;

                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    String title = (this.trackInfoTitle != null && trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                // If artist is not blank, set text and make visible
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // If album is not blank, set text and make visible
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // If year is not blank, set text and make visible
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // If Shoutcast metadata is not blank, set text and make visible
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // If description is not blank, set text and make visible
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text;
                        // an immediate scroll would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio193206.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                return;
            }
        } else if (id == 3) {
            // For dialog 3, preparing the dialog is what starts the lookup for
            // gettingTrackInfoItem, which onContextItemSelected sets just before showDialog(3).
            AudioItem item = this.gettingTrackInfoItem;

            if (item != null) {

                // Live streams are queried with StreamInfoTask unless their URL equals
                // lastBad7Html, in which case the dialog is shown at once with only the item's own
                // details.
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        TrackLoadCallback fileLoadCallback = new TrackLoadCallback(this, item);

                        StreamInfoTask task = new StreamInfoTask(fileLoadCallback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, TrackMetadata2.empty());
                    }

                    return;
                }

                // Files and assets read tags through TrackInfoMetadataCallback: assets are opened
                // as file descriptors from the app's assets, anything else goes to FileInfoTask by
                // URI.
                this.gettingTrackInfoItem = item;
                TrackInfoMetadataCallback fileLoadCallback = new TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileLoadCallback);
                    this.trackInfoTask = task;

                    try {
                        String assetPath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset path. Example:
						// folder "audio" and uri "intro.mp3" open "audio/intro.mp3".
						if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
						}

						task.execute(this.getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new IoErrorRunnable(this, item));
                        }

                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(fileLoadCallback);
                this.trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // Without an item the progress dialog is closed and an error toast shown through
                // the handler.
                if (this.handler != null) {
                    this.handler.post(new NullItemRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description after an asset
     * failed to open.
     */
    private static class IoErrorRunnable implements Runnable {
        private final Audio193206 activity;
        private final AudioItem item;

        IoErrorRunnable(Audio193206 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            this.activity.showTrackInfo(this.item, TrackMetadata2.empty());
        }

    }

    /**
     * Posted when there is no item to describe; it dismisses the progress dialog and tells the
     * user so.
     */
    private static class NullItemRunnable implements Runnable {
        private final Audio193206 activity;

        NullItemRunnable(Audio193206 activity) {
            this.activity = activity;
        }

        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for any non-null URL other than the last one whose status page failed; a null URL is
     * not different. Example: after a bad page for stream X, X gives false and any other stream
     * true.
     */
    private boolean isDifferentFromLastHtml(String audioItem) {
        return audioItem != null && !audioItem.equals(this.lastBad7Html);
    }

    /**
     * False without the cache service or with a null or empty name; otherwise the service turns
     * the cache name into a path and the file's existence is checked.
     */
    private boolean cacheFileExists(String cachePath) {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getItemPath(cachePath)).exists();
    }

    /**
     * Listener for StreamInfoTask used on live streams; it holds the activity and writes its
     * fields directly, so it acts on the instance that started the lookup.
     */
    private static class TrackLoadCallback implements MediaCallbacks.Listener {
        private Audio193206 activity;
        private AudioItem item;

        TrackLoadCallback(Audio193206 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onMetadata(TrackMetadata2 metadata) {
            if (this.activity != null) {
                this.activity.showTrackInfo(this.item, metadata);
            }
        }

        /**
         * A stream without a usable status page records its URL, so later requests for the same
         * stream skip the server. The item's details follow through onMetadata.
         */
        public void onError(String streamUrl, int code) {
            // Only ERROR_BAD_PAGE and ERROR_NO_PAGE are remembered; other codes leave lastBad7Html
            // unchanged, so the stream is queried again next time.
            if (this.activity != null &&
                    (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)) {
                this.activity.lastBad7Html = streamUrl;
            }
        }

        /**
         * Cancellation only clears the lookup state; no dialog is shown.
         */
        public void onCancelled() {
            if (this.activity != null) {
                this.activity.gettingTrackInfoItem = null;
                this.activity.trackInfoTask = null;
            }
        }
    }

    /**
     * Callback for file and asset metadata; a file without tags is shown with its item details.
     * Unlike stream lookups, failed file and asset reads are not remembered, and each request
     * tries again.
     */
    private static class TrackInfoMetadataCallback implements MetadataCallback {
        private Audio193206 activity;
        private AudioItem item;

        TrackInfoMetadataCallback(Audio193206 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Runs on the UI thread. The file's tags fill artist, album and year; without tags they
         * stay empty.
         */
        public void onMetadataLoaded(TrackMetadata metadata) {
            if (this.activity != null) {
                // Dialog 3 is removed before dialog 2 is shown, and the stream field is emptied so
                // server text from an earlier stream lookup does not appear.
                this.activity.removeDialog(3);
                this.activity.trackInfoTask = null;
                this.activity.gettingTrackInfoItem = null;
                this.activity.trackInfoTitle = this.item.title;
                this.activity.trackInfoArtist = metadata != null ? metadata.artist : "";
                this.activity.trackInfoAlbum = metadata != null ? metadata.album : "";
                this.activity.trackInfoYear = metadata != null ? metadata.year : "";
                this.activity.trackInfoShoutcast = "";
                this.activity.trackInfoDescription = this.item.description;
                this.activity.trackInfoScrollY = 0;
                this.activity.showingTrackInfo = true;
                this.activity.showDialog(2);
                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
            }
        }

        public void onCancelled() {
            if (this.activity != null) {
                this.activity.gettingTrackInfoItem = null;
                this.activity.trackInfoTask = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the action bar instead of
                // the overflow.
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; a spinner requested
        // before the menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item URL when shareable, as long as the service
                // has a prepared track. Otherwise the playlist's current item is described with
                // getListeningText. If both give nothing, a TrackLabels label is used, so some
                // text is always sent.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem file = this.audioService.getCurrentItem();
                    if (file != null && file.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + file.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.lastTrackIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it, and expansion starts with the spinner.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getString(R.string.Audio193206_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193206");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat changes need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and to the activity's playlist separately, updates the icon
     * and stores it under REPEAT_MODE, which loadRepeatMode and getRepeatMode read back; a
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * true means playing: play is hidden and pause shown. It is forced false unless the service
	 * holds this screen's playlist, so playback of another list shows the play button here.
	 */
	private void setPlayPauseVisible(boolean playPauseVisible) {

        playPauseVisible = (playPauseVisible && isPlayingCurrentPlaylist());

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null) {
            if (playPauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        
        if (this.pauseButton != null) {

            if (playPauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it with
     * the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On return from the write-settings screen, a pending request continues with the storage
     * permission step if writing is now allowed; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the activity's playlist to the service and starts its current track from
        // position 0, or track 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio193206_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193206");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise only
            // the on-screen current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // toasting each change.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as their item id and the action as their group id;
        // an id of -1 goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 starts the track info flow: the item is remembered and dialog 3 shown, whose
        // preparation starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Whether the selection started playback and should be reported
        boolean played = false;

        // Groups 1 to 3 set a sound: without the write-settings grant the settings step comes
        // first, and onActivityResult then moves on to the storage step.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Group 4 shares the item's listening text, falling back to a TrackLabels label when
            // it is empty.
            case 4:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Group 11 downloads a downloadable, non-live item and plays it afterwards: a play
            // intent for AudioService, carrying track, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent and
            // handed to the cache service. Each PendingIntent takes its own code from
            // RequestCodes.next(), because with flags 0 a request equal to an existing one in code
            // and intent would reuse it. Without a bound cache service the same request goes as a
            // DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193206_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        Intent loadIntent = Audio193206_PlaylistManager.createLoadIntent(this, "Audio193206_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            played = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without playing, through the bound cache service or by a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                played = true;
                break;
            // Groups 16 and 17 pause or stop only when the chosen track is the current one of the
            // service's playlist; for any other track they do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets a track's saved progress to 0: the current track of the service's
            // list is also sought to the start, while other tracks only have their cache progress
            // cleared, which needs the cache service. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the service when bound or by a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only selections that started or scheduled playback (groups 11, 14 and 15) are reported.
        if (played) {
            getAnalyticsEvent();
            getString(R.string.Audio193206_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193206");
        }

        return true;
    }

    /**
     * Cancels any running track info lookup, forgets the item and the service, and stops the blink
     * timer before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the menu groups passed by requestStoragePermission; on a grant
        // the track in pendingTrackIndex is set as the matching RingtoneManager type. The pending
        // request is cleared after any answer, including a denial or an empty result from a
        // cancelled prompt.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indices are ignored; otherwise the track plays and a Play event is tracked.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEvent();
        this.getString(R.string.Audio193206_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193206");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex)
    {
        // Builds the long-press menu for one row, using the track index as every item's id so
        // onContextItemSelected knows the track, while the group id picks the action. A missing
        // playlist or invalid index gives an empty menu, and the track info entry is added only
        // when the item exists.
        Playlist currentPlaylist = playlist;
        if (currentPlaylist == null)
            return;
        
        if (currentPlaylist.isValidIndex(trackIndex)) {
            
            AudioItem item = currentPlaylist.getItem(trackIndex);
            
            if (item != null) {
                
                menu.setHeaderTitle(item.title);
                
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs phone hardware, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasPhoneHardware())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            
            if (contextShareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts while the activity is started and installs loaded
     * or expanded lists in the screen and in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one shown now, which decides whether the service switches to the
                // new list.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Modes come from preferences, not from the file, so the user's current choices
                // override what the saved list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static holder rather than in the
                // broadcast; a null leaves the screen as it is.
                Playlist loadedPlaylist = Audio193206_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                
                    applyLoadedPlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // A loaded list is written back to the file right away; the expanded branch
                    // skips this because the EXPAND request already asked the manager to save.
                    savePlaylist();
                    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Controls are redrawn for the new list, and a paused track of it restarts the
                    // time blink below.
                    updatePlayerControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {

                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {

                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // The playlist has not been cached, so expand it from the raw track list
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193206_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    applyLoadedPlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list was delivered.
                stopRefreshProgress();
            }
            else if ("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            }
            else if ("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING needs action,
                // stopping the spinner started by expandPlaylist. An unknown name makes valueOf
                // throw.
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Moves the service onto the newly loaded list while keeping its place. If the service's
         * list is a different object of the same playlist, its current index is carried over, or,
         * when that index no longer points at the service's current item, the item is searched in
         * the new list by item and then by URI. A service list of another playlist leaves
         * everything unchanged. The player state is copied before the service gets the new list.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist)
        {
            AudioService currentAudioService = audioService;

            if ((currentAudioService == null) || (loadedPlaylist == null))
                return;

            Playlist currentPlaylist = currentAudioService.getPlaylist();

            if (currentPlaylist != null) {

                Playlist.prepare();

                // playlist already refers to loadedPlaylist when this runs, so the test compares
                // the service's list with the new list.
                if (! currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // Example: the service's list says index 4 but the service is playing another
                    // item; that item is searched in the new list, found say at 6, and 6 becomes
                    // the current index. Found by neither item nor URI gives -1, which
                    // isValidIndex rejects, so the loaded index stays.
                    if ((trackIndex == -1) || (! AudioItem.areSame(currentPlaylist.getItem(trackIndex), currentAudioService.getCurrentItem()))) {

                        AudioItem audioItem = currentAudioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);

                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }

                loadedPlaylist.playerState = currentAudioService.getState();
            }

            currentAudioService.setPlaylist(loadedPlaylist);
            currentAudioService.startPosition = 0;
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. Every broadcast is dropped unless the
     * service holds this screen's playlist, so another list's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (! isPlayingCurrentPlaylist())
                return;
            
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; valueOf throws for null or unknown
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button, resets the position to 0:00 and shows the
                    // new now-playing text.
                    case Preparing: {

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets bar and time, shows play, and clears the title unless it
                    // already shows the no_track placeholder.
                    case Stopped: {

                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {

                        updatePlayerControls();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the time blink, which Preparing, Stopped and
                    // Playing stop again.
                    case Paused: {
                        
                        setPlayPauseVisible(false);
                        
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }
                    default:
                        break;
                }
                
                // Rows are rebound after every state change so rows that depend on the player
                // state are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are skipped until the seek bar has been looked up; the value is
                // used both as bar progress and, formatted, as the time label.
                if (seekBar != null) {

                    int progressValue = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressValue);
                    setCurrentTime(TimeFormatter.format(progressValue));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                
                // An empty text shows no_track; when the service is stopped, a real title on
                // screen is cleared instead, matching the Stopped handling.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        text = "";
                }
                
                setTrackTitle(text);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                
                // This local statusText hides the field; setTrackTitle still stores the message in
                // the field.
                String statusText = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                
                if (statusText != null)
                    setTrackTitle(statusText);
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

    /**
     * Background pass that brings the cache entry of every playlist item in line with files and
     * player. A downloaded mark is kept only while caching is on and the file exists; DOWNLOADED
     * entries regain the mark under the same test or fall back to NONE. With a service it also
     * starts queued downloads when auto-download is on, marks the playing item PLAYING, STREAMING
     * or PAUSED, and moves other PLAYING or STREAMING entries to STOPPED. The result says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio193206 audioActivity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = audioActivity.playlist;
            Boolean changed = false;

            if (currentPlaylist == null || audioActivity.audioCacheService == null) {
                if (audioActivity.playlist != null) {
                    AudioCacheService audioCacheService = audioActivity.audioCacheService;
                }

            } else {
                boolean cacheSetting = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (audioActivity.audioService != null) {
                    boolean currentPlaylistShowing = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // When the service holds another playlist an empty item is compared instead;
                    // every later use of playing is also tied to currentPlaylistShowing.
                    AudioItem currentTrackItem = currentPlaylistShowing ?
                            audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = audioActivity.playlist.size();

                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // early.
                    for (int trackPosition = 0; trackPosition < playlistCount && !isCancelled(); ++trackPosition) {
                        AudioItem listTrackItem = audioActivity.playlist.getItem(trackPosition);
                        if (listTrackItem != null) {
                            String trackUrl = listTrackItem.uri;
                            boolean playing = listTrackItem.isSameAs(currentTrackItem);

                            if (audioActivity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(trackUrl);

                                // A stored downloaded mark is trusted only while caching is
                                // enabled and the file named by the entry still exists.
                                if (cacheItem.downloaded) {
                                    if (!cacheSetting || !audioActivity.cacheFileExists(cacheItem.fileName)) {
                                        audioActivity.audioCacheService.setItemDownloaded(trackUrl, false);
                                        changed = Boolean.valueOf(true);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSetting && audioActivity.cacheFileExists(cacheItem.fileName))
                                        audioActivity.audioCacheService.setItemDownloaded(trackUrl, true);
                                    else
                                        audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    changed = Boolean.valueOf(true);
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when auto-download is enabled and
                                // the item is downloadable and not live.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listTrackItem.isDownloadable() && !listTrackItem.type.isLiveStream()) {
                                        audioActivity.audioCacheService.startDownload(listTrackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistShowing || !playing)) {
                                    audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = Boolean.valueOf(true);
                                }
                            }

                            if (currentPlaylistShowing && playing) {
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = Boolean.valueOf(true);
                                } else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download marks are reconciled; playback states
                    // are left as they are.
                    int playlistCount = audioActivity.playlist.size();

                    for (int trackPosition = 0; trackPosition < playlistCount && !isCancelled(); ++trackPosition) {
                        AudioItem listTrackItem = audioActivity.playlist.getItem(trackPosition);
                        if (listTrackItem != null) {
                            String trackUrl = listTrackItem.uri;
                            if (audioActivity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (!cacheSetting || !audioActivity.cacheFileExists(cacheItem.fileName)) {
                                        audioActivity.audioCacheService.setItemDownloaded(trackUrl, false);
                                        changed = Boolean.valueOf(true);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSetting && audioActivity.cacheFileExists(cacheItem.fileName))
                                        audioActivity.audioCacheService.setItemDownloaded(trackUrl, true);
                                    else
                                        audioActivity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    changed = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected void onUserLeaveHint() {

    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list, a manager status of EXPANDED starts another expansion and SAVED a
     * reload accepting a file up to one day old; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            
            AdManager.refresh();

            PlaylistStatus status = Audio193206_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is saved on every pause so a recreated or restarted screen reopens at
     * the same row.
     */
    @Override
    public void onPause() {

        super.onPause();
        
        this.saveListPosition();
        
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back: autoplay track, the in-flight info item, lastBad7Html,
     * dialog contents and flags, refresh flags and status text. The dialog's scroll offset is
     * written only while it is showing, read from the live view; otherwise onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService together, with serviceBinding preventing a second
     * bind before the connection arrives, then registers the three receivers with the local
     * broadcast manager; onStop undoes both steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) && (! serviceBinding)) {

            serviceBinding = true;

            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            
          IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
          filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
          filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
          filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
          filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          
          audioServiceReceiver = new AudioServiceReceiver();
          
          if (audioServiceReceiver != null)
              localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Controls are refreshed right away; until the service connects they show the idle state,
        // and onServiceConnected refreshes them again.
        updatePlayerControls();
    }
    
    /**
     * Rebuilds the controls from the service. When it holds this playlist the seek bar is enabled
     * and, for a prepared track, set to its duration and position with both time labels, and while
     * playing progressUpdater is scheduled one second later. Otherwise everything resets to 0:00
     * with the no_track title.
     */
    private void updatePlayerControls() {
        
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
        
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the label is not cached yet,
                    // there is no status text, or it shows the no_track placeholder.
                    if ((trackTitle == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString = null;
                    int mediaPosition = audioService.getCurrentPosition();

                    // A position or duration of -1 is shown as 0:00.
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        timeString = TimeFormatter.format(mediaPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    String totalTimeString = null;
                    int totalTimeValue = audioService.getDuration();

                    if (totalTimeValue != -1) {
                        totalTimeString = TimeFormatter.format(totalTimeValue);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int secondsElapsed, boolean fromUser) {
                        
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(secondsElapsed);
                            
                            setCurrentTime(TimeFormatter.format(secondsElapsed));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                            
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                            
                    }

                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                setPlayPauseVisible(false);
                
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                stopTimeBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Refreshes position and time once a second by reposting itself while the service reports
     * playing; it stops once playback stops, the service is dropped, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            
            if (audioService != null) {
                
                if (seekBar != null) {

                    String timeString = null;
                    int mediaPosition = audioService.getCurrentPosition();

                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        timeString = TimeFormatter.format(mediaPosition);
                    } else {
                        seekBar.setProgress(mediaPosition);
                        timeString = "0:00";
                    }
                    
                    setCurrentTime(timeString);
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            
        }
        
    };

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then undoes
     * what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistExpandable) {

            // An expandable playlist is saved when leaving, unless the manager reports it is
            // already saving or expanding.
            if (! Audio193206_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If a bind was requested but the connection has not arrived, the bindings are still
        // released; both services were bound together in onStart, so the same flag covers the
        // cache binding.
        boolean bindsMade = serviceBinding;
        if (serviceBound || bindsMade) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || bindsMade) {
            unbindService(cacheConnection);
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
        
        // Views kept in fields are dropped so the next start looks them up again; clearing seekBar
        // also ends progressUpdater's reposting.
        trackTitle = null;
        
        seekBar = null;
        
        // Any spinner is collapsed and a pending start forgotten.
        stopRefreshProgress();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        
        // Takes the service from the binder's reference, refreshes the controls and restarts the
        // blink if this playlist is paused.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            // Get the service instance from its binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            updatePlayerControls();
            
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                
                AudioService.PlaybackState state = audioService.getState();
                
                if (state == AudioService.PlaybackState.Paused) {
                    
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            
            // Reconciles playlists: an empty or missing service list is replaced by this one, and
            // a service list of the same playlist is adopted by the activity and adapter so both
            // work on one object. A different playlist keeps playing untouched.
            if ((playlist != null) && (audioService != null)) {
                
                Playlist serviceList = audioService.getPlaylist();
                
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                
                // Autoplay of a given track runs only when the service is stopped, or paused on
                // another list; a bare autoPlayPending plays track 0 without that check. Both
                // requests are consumed here.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service instance from its binder
            ServiceBinder binder = (ServiceBinder) service;

            // From here on, cache actions in onContextItemSelected call this service directly
            // instead of sending intents.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193206_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag and trackInfoLoader are cleared; audioCacheService stays set.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

}
