/*
 * Shows one playlist of audio tracks with transport controls and keeps that screen in step with a
 * separately running playback service and a download cache service. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them. The playlist comes either straight from resource arrays or from a playlist
 * manager service, through a load, then expand when not loaded, then save cycle whose results come
 * back as broadcasts. The `playlist` field and the bound `audioService` are the shared state that
 * nearly every handler reads. Before it acts on this screen's list, most code checks through
 * `isPlayingThisPlaylist` that the service is playing that same list. Context menu actions set
 * ringtone, notification or alarm sounds after permission checks, share a track, show a track info
 * dialog, and start, cancel or delete downloads.
 */
package com.torlelor.Junglesounds;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and indicator buttons and the adapter's
 * item click and long-click listener; `refreshPlaylistAdapter` passes `this` for all three roles
 * when it builds the adapter.
 */
public class Audio225691 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

    /**
     * Name of this activity's own cache file; once the cache service connects it is merged into
     * the shared cache file through AudioCacheLoader with MERGE_AND_DELETE set.
     */
    private static final String CACHE_FILE_NAME = "Audio225691_cache.dat";
    /**
     * Used as the first part of the playlist id "Audio225691/playlist_0" in both playlist
     * builders, and as the asset folder fallback in `onPrepareDialog` when no playlist exists yet.
     */
    private static final String FOLDER_NAME = "Audio225691";
    /**
     * Evaluates to "Audio225691_playlist.json"; the same file name goes to the playlist manager
     * for load, expand and save, and into the load intent built for download auto-play.
     */
    private static final String PLAYLIST_FILE_NAME = FOLDER_NAME + "_playlist.json";

    /**
     * Set only in `audioServiceConnection.onServiceConnected` and cleared only in `onDestroy`, so
     * it keeps pointing at the service after `onStop` unbinds; code guards each use with a null
     * check or with `isPlayingThisPlaylist`.
     */
    private AudioService audioService;

    /**
     * Registered on the local broadcast manager in `onStart` for the five service actions and
     * unregistered in `onStop`, so it only updates the UI while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent receivedIntent) {
            String intentAction = receivedIntent.getAction();

            //
            //  Only respond while this activity's playlist is the one
            //  being played by the service.
            //
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra carries the name of an AudioService.State constant; Enum.valueOf
            // throws if the name is missing or matches no constant.
            if ("com.torlelor.Junglesounds.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = receivedIntent.getStringExtra("com.torlelor.Junglesounds.extra.STATE");
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // The new track's length is not yet known, so progress and current time drop
                    // to zero and only the title is taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // `refreshPlayerUi` sets the seek bar maximum from the duration and schedules
                    // `progressUpdater`, which is what makes the bar move once the track plays.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideBlinkingTitle();
                        break;
                    // Paused shows the play button and starts the current time blinking; any later
                    // Playing, Preparing or Stopped state stops the blink through
                    // `hideBlinkingTitle`.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        //
                        //  Reset UI for STOP
                        //
                        if (seekBar == null) {
                            // `onStop` nulls `seekBar`, so a STOP that arrives before the next
                            // `refreshPlayerUi` has to look the view up again.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideBlinkingTitle();
                        // A title that already shows the no_track text is left alone; any other
                        // title is blanked, so a stopped player shows neither a stale track name
                        // nor an empty placeholder where no_track was.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                }

                //
                //  Update any visible playlist.
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlelor.Junglesounds.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // `refreshPlayerUi` takes from `getDuration`; a missing extra reads as 0.
                    int position = receivedIntent.getIntExtra("com.torlelor.Junglesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                }
            } else if ("com.torlelor.Junglesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = receivedIntent.getStringExtra("com.torlelor.Junglesounds.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no_track string. A non-empty text that
                // arrives after the service has stopped, while the title is not no_track, is
                // turned into "" so the cleared title from the Stopped case stays blank.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Ignore title updates after we've been stopped
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.torlelor.Junglesounds.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do when the track changes
            } else if ("com.torlelor.Junglesounds.broadcast.ERROR".equals(intentAction)) {
                //
                //  Show error message passed from audio service
                //
                String message = receivedIntent.getStringExtra("com.torlelor.Junglesounds.extra.ERROR_MESSAGE");
                // The message goes through `setTitleText`, so it also becomes `statusText`, which
                // is saved with the instance state and restored in `onCreate`.
                if (message != null) {
                    setTitleText(message);
                }
            }

        }
    }

    /**
     * Registered and unregistered together with the other receivers in `onStart` and `onStop`;
     * both ringtone results are received without any change to the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do
            } else if ("com.torlelor.Junglesounds.SetRingtoneService.ERROR".equals(intentAction)) {
                // Nothing to do
            }
        }
    }

    /**
     * Drives the playlist manager cycle started in `onCreate` and `onRestart`: a load ends in
     * LOADED or NOT_LOADED, NOT_LOADED starts an expand, and the expand ends in EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {

                // Computed before `playlist` is replaced below, so it compares the service's
                // playlist with the playlist this activity showed until now. True when the service
                // has no playlist yet or was playing that same one; only then is the loaded
                // playlist pushed to the service after the save.
                boolean isRestartIfFoundNeeded = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                //
                //  Save current values because the
                //  loaded version may not have them.
                //
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static current-playlist slot
                // rather than in the broadcast, so the slot is read right after the broadcast
                // arrives; null leaves the current list in place.
                Playlist loadedPlaylist = Audio225691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    //
                    //  Preserve shuffle and repeat modes
                    //
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Runs before the adapter refresh so the loaded list already carries the
                    // service's current index and player state when rows are drawn; it also gives
                    // the loaded list to the service unless the service is playing a different
                    // playlist.
                    migrateChanges(playlist, audioService);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back with the modes just copied in, and makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    if (isRestartIfFoundNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the service has the new list, so `isPlayingThisPlaylist` compares
                    // against the object now shown.
                    refreshPlayerUi();

                    //
                    //  Activate the blinker if playing and paused.
                    //
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                //
                //  The playlist wasn't loaded, so expand it.
                //
                expandPlaylist();
            } else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                //
                //  The playlist has been expanded, so let's import it
                //
                boolean isRestartIfFoundNeeded = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio225691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    //
                    //  Preserve shuffle and repeat modes
                    //
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    migrateChanges(playlist, audioService);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isRestartIfFoundNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Collapses the refresh progress whether or not an expanded playlist was found, so
                // the spinner never outlives the expand.
                hideRefreshAction();
            } else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
                //
                //  The playlist was saved
            } else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // The status is a PlaylistStatus constant name; only an expand failure changes the
                // UI here, by collapsing the refresh progress that `expandPlaylist` started.
                String statusString = intent.getStringExtra("com.torlelor.Junglesounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        }
    }

    /**
     * Gives `loadedPlaylist` to the service while keeping the service's current track. If the
     * service's list differs from the shown one and is not the same playlist as the loaded one, it
     * returns without touching the service. Otherwise the track is found in the loaded list and
     * its state copied over. At both call sites `playlist` already equals `loadedPlaylist`, so the
     * field comparison below asks whether the service holds that very object or an equal one.
     */
    private void migrateChanges(Playlist loadedPlaylist, AudioService audioService) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                //
                //  Compare the service playlist with ours field by field
                //
                boolean isSame = true;
                // The same object counts as identical; otherwise every listed field must be equal,
                // and a null shown playlist counts as different.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, playlist.title)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.advanceMode, playlist.advanceMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.position, playlist.position)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }

                if (!isSame) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    //
                    //  Relocate the current play position in the loaded playlist.
                    //  Try identity, then uri matches.
                    //
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the item at that index is
                    // still the service's current item. Example: index 4 still holding the playing
                    // item gives position 4 in the loaded list even when the loaded list has moved
                    // it; a stale index or -1 falls through to the searches.
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        position = -1;
                        if (item != null) {
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(loadedPlaylist.items.get(i))) {
                                        position = i;
                                        break;
                                    }
                                }
                            }
                            // Second search compares uris ignoring case. Example: the playing item
                            // has uri "a.mp3", no loaded item equals it, and loaded index 2 has
                            // uri "A.MP3", so position becomes 2.
                            if (position == -1) {
                                String uri = item.uri;
                                if ((loadedPlaylist.items != null) && (uri != null)) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A position of -1, meaning neither search matched, fails this check and
                    // leaves the loaded list's current index as it was.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                //
                //  Copy current state into loaded playlist
                //
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached whenever both the service and the loaded list exist, except through the
            // early return above; like every hand-off in this activity it also resets
            // `startPosition` to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    //
    // DATA
    //
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; `isParentReachable`
     * asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index of this class's name in R.array.activity_000_classes, found in `onCreate`; it stays -1
     * when no entry matches and is passed to Utils.getActivityTitle for share text.
     */
    int activityIndex = -1;
    /**
     * Last text passed to `setTitleText`, even when no title view was found. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * With `pendingPosition`, remembers a ringtone-style request across permission dialogs and the
     * settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when `Playlist.isExpandable` says the list comes from the playlist manager; it decides
     * whether `onStop` saves and `onRestart` reloads, and is saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    private int toolbarSwatchColor;
    /**
     * The refresh action from the options menu; null until `onCreateOptionsMenu` runs and null
     * whenever the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when `showRefreshAction` is called before the menu exists; `onCreateOptionsMenu` then
     * starts the progress once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh entry stays in the options menu; set only for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on screen. `onServiceConnected` may replace it with the service's own
     * instance, after which shuffle, index and mode changes made here act on the service's list as
     * well.
     */
    private Playlist playlist;
    private PlaybackType playbackType = PlaybackType.STREAM;

    int trackInfoScrollY;
    /**
     * Starting tint used until `applyToolbarColors` replaces it from the toolbar theme or a given
     * toolbar color.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off, recomputed from `normalColor`
     * on each `applyToolbarColors` call.
     */
    private int dimColor = -536870913;
    /**
     * `audioServiceBinding` is set before `bindService` so `onStart` cannot bind twice while the
     * connection callback is still pending; `onStop` unbinds if either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; metadata
     * callbacks post their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The seek bar and title view are looked up lazily; `onStop` nulls both so the next use finds
     * them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheRefreshTask;

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is consumed once, by
     * `refreshPlaylistAdapter` or by the service connection, and reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The texts shown in track info dialog 2, filled by `showTrackInfo` and saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; a non-null value marks a pending fetch, is saved as
     * "GettingTrackInfo", and is cleared when the fetch completes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch currently running for the track info dialog; cancelled in `onDestroy` and when the
     * progress dialog is cancelled.
     */
    ProgressHandler metadataTask;

    /**
     * Uri of the live stream whose status page last could not be read. Compared in
     * `isNewStatusText` and carried across recreation.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225691_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base setup first, which sets the content view, so the views looked up below
        // exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio225691_activity_title);

        // The control bar is inflated from a ViewStub; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //
        // Cache the button references...
        //
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Looked up without a null check, unlike the buttons; later code such as `playTrack` and
        // the receivers assumes the list view exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity class array by prefixing each entry with the package
        // name. Example: with package "p" and entry "Audio225691" at index 3, the full name
        // "p.Audio225691" matches and `activityIndex` becomes 3.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = this.getPackageName() + ".";
            activityIndex = -1;
            int i = 0;
            for (String item : activityClassNames) {
                if (className.equals(prefix + item)) {
                    activityIndex = i;
                    break;
                }
                i += 1;
            }
        }

        boolean pendingTrackInfo = false;

        // The keys read here must match those written in `onSaveInstanceState`, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was still running when the old instance went away; if
            // the progress dialog 3 is recreated, `onPrepareDialog` starts the fetch again for
            // this item.
            if (trackInfoItem != null) {
                pendingTrackInfo = true;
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
                setTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested by load and any other
        // playlist is built synchronously; when the manager is already busy, no new request starts
        // and the result broadcast reaches this instance once `onStart` registers the receiver.
        if (!Audio225691_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is a day. 0 is passed instead when a track info dialog is showing
                // or being restored.
                loadPlaylist(((!showingTrackInfo) && (!pendingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the list directly from four parallel resource arrays (files, titles,
                // descriptions, types), using the same id, modes and owner as the base playlist in
                // `expandPlaylist`.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = FOLDER_NAME + "/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio225691_track_files),
                        resources.getStringArray(R.array.Audio225691_track_titles),
                        resources.getStringArray(R.array.Audio225691_track_descriptions),
                        resources.getStringArray(R.array.Audio225691_track_types));
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the flags came from the bundle; only a fresh start asks
            // `Playlist.isExpandable` again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expand already running gets its progress action shown, or deferred until the menu
            // exists.
            if (Audio225691_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 selects the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * Tints the transport controls and time texts with `normalColor` and the shuffle and repeat
     * indicators with `dimColor`. A `toolbarColor` of -1 takes the text color of the toolbar
     * theme; a theme id of 0 leaves `normalColor` unchanged. `dimColor` is derived from
     * `normalColor`, so it must be computed after it, and `updateShuffleIndicator` and
     * `updateRepeatIndicator` later switch an indicator to `normalColor` when its mode is on.
     */
    private void applyToolbarColors(int toolbarColor) {
        //
        //  Set up the navigation color buttons using defined color or
        //  toolbar text color.
        //
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            normalColor = toolbarColor;
        }
        ImageView ib;

        //
        // Dim color applies to the shuffle and repeat icons if they are off.
        //
        dimColor = normalColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.resolveTheme(this, theme), normalColor);
        }

        ib = findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * A swatch of -1 means no swatch was found and the control bar keeps its background; the
     * control colors are reapplied either way, with -1 again selecting the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference applies when the activity comes back.
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Binding starts the service through BIND_AUTO_CREATE if needed; `audioService` is not
        // cleared by `onStop`, so the `refreshPlayerUi` call at the end can still read the service
        // object from the earlier bind until `onServiceConnected` runs again.
        if ((!audioServiceBound) && (!audioServiceBinding)) {
            // Bind to the service
            audioServiceBinding = true;
            Intent intent = new Intent("com.torlelor.Junglesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlelor.Junglesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the cache service; the holder stands for the bind until `onStop`. Being
        // started keeps downloads going after the activity unbinds.
        if (serviceConnectionHolder == null) {
            serviceConnectionHolder = new ServiceConnectionHolder(cacheServiceConnection);
            startService(new Intent("com.torlelor.Junglesounds.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and `onStop` nulls all three, so every start
        // registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.Junglesounds.broadcast.STATE_CHANGED");
            filter.addAction("com.torlelor.Junglesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlelor.Junglesounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlelor.Junglesounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlelor.Junglesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlelor.Junglesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status starts a new
        // expand, and a SAVED status reloads with a one-day maximum age; any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus expandStatus = Audio225691_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position, player state and current track while the activity is still
        // fully set up.
        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes to the
        // same file are not started together.
        if (playlistExpandable) {
            if (!Audio225691_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The refresh task reads activity fields from its background thread; cancelling it stops
        // its loop at the next item and skips its repaint.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The cache service was also started with startService, so unbinding here leaves it
        // running and its downloads continue.
        if (serviceConnectionHolder != null) {
            unbindService(serviceConnectionHolder.connection);
            serviceConnectionHolder = null;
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

        // Forces the next title and seek bar update to look the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress so it is not left expanded while the activity is hidden.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelled before the base class tears down so a late result does not try to show a
        // dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change; `onPause` resets
        // the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in `onCreate`, where a non-null item marks a pending track info fetch.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 shows, otherwise
        // the value from the last restore is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sends the manager an empty base playlist carrying this list's id, modes and owner through
     * the static slot, plus the ids of the four resource arrays to fill it from.
     * SAVE_AFTER_EXPANDING has the manager write PLAYLIST_FILE_NAME itself. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in `PlaylistManagerReceiver`, which collapses the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225691_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = FOLDER_NAME + "/playlist_0";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist basePlaylist = builder.build();
        Audio225691_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225691_track_files);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225691_track_titles);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225691_track_descriptions);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225691_track_types);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards, then restores
     * the saved scroll position. Auto-play runs only once both a playlist and the service exist.
     * It plays when the service is stopped, or paused on a different playlist; `&&` binds tighter
     * than `||`. Example: the service is paused on this same playlist and `autoPlayTrackIndex` is
     * 3; nothing plays and the index is still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean keepPosition = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !keepPosition) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean keepPosition = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !keepPosition) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // A negative position, as RecyclerView reports for a row no longer bound, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Sets the current index on the shown list, then looks the item up through the adapter, so
     * `position` is an adapter position. The service gets the whole list and a play intent with
     * TRACK_INDEX; startService keeps it playing after the activity unbinds. If the service is not
     * bound yet, binding with the same intent brings it back and `onServiceConnected` refreshes
     * the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setStartPaused(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.torlelor.Junglesounds.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Cleared so the next title update looks the view up again.
                titleView = null;
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A named preferences file for REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torlelor.Junglesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates the service, the shown list and the indicator, then stores the mode name; commit
     * writes synchronously, so `getRepeatMode` reads the new value at once. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the shown list every time. The service's list copies that
     * order when the sizes match or the service list has no items, so both lists play in the same
     * order; otherwise it shuffles on its own. Example: both lists have 10 items, so the order is
     * copied; with 12 service items the service shuffles itself. When both fields hold the same
     * object, the copy is a new list with the same content.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean migrated = false;
                if (playlist != null) {
                    //
                    //  Reuse our shuffle order in the service playlist if it fits
                    //
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            migrated = true;
                        }
                    }
                }
                if (!migrated) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * `loadRepeatMode` returns a mode whenever the preferences exist, since the stored value
     * defaults to OFF, so the playlist, service and OFF fallbacks apply only when `getPrefs`
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * As in `getRepeatMode`, the stored value defaults to SEQUENTIAL, so the fallbacks apply only
     * without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws if the stored string names no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing entry scrolls to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, together with the shown list's player state and
            // current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon set here; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //
                // Set icon explicitly
                //
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; a progress request made before
        // the menu existed is started here once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the "off" entry and any other mode the "on" entry.
                MenuItem modeMenu = shuffleSubmenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // Each repeat mode maps to one submenu entry; the "off" entry is the preset
                // default.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeMenu = repeatSubmenu.findItem(repeatId);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track of this playlist that plays or is paused; otherwise the
                // "no current track" toast.
                if (isPlayingThisPlaylist() && !audioService.isStopped()
                        && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // `isPlayingThisPlaylist` already proved `audioService` and `playlist`
                    // non-null, so this scroll runs only for a valid index of a list that plays or
                    // is paused.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a shown playlist; without one the event falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String url;
                // While the service is active the share text is built from its now-playing text
                // plus the uri of a remote item. Example: now playing "Rain" on a remote item with
                // uri "u" gives the listening_to text for "Rain" followed by " u". The no_track
                // text counts as no title.
                if ((audioService != null) && (audioService.isActive())) {
                    url = audioService.getNowPlayingText();
                    if ((url != null) && (url.length() > 0)) {
                        if (!url.equals(getString(R.string.no_track))) {
                            url = getString(R.string.listening_to, url);
                        } else {
                            url = "";
                        }
                    } else {
                        url = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (url.length() > 0) {
                                url += " ";
                            }
                            url += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    url = describeItem(playlist.getCurrentItem());
                } else {
                    url = "";
                }
                // When nothing could be described, the text names the activity's title instead.
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, Utils.getActivityTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes through startService so it reaches the running service
                    // even if the activity has just unbound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The guard used before acting on this screen's list: a service object exists, a list is
     * shown, and the service's list `isSameAs` the shown one.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Each entry's item id is the list position and its group id the action: 6 track info, 1
     * ringtone (added only on devices that can place calls), 2 notification, 3 alarm, 4 share;
     * `onContextItemSelected` decodes both.
     */
    @Override
    public final void addContextMenuItems(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (isPhoneCallCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in `addContextMenuItems`; -1 marks an entry
        // not built there and goes to the base class.
        int recyclerViewPosition = item.getItemId();
        if (recyclerViewPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                if (showRingtoneOption) {
                    // Setting a system sound needs the write-settings grant first and then
                    // external storage permission; without the grant the settings screen is opened
                    // and the request resumes in `onActivityResult`.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, recyclerViewPosition);
                    } else {
                        requestWriteSettingsThenSet(1, recyclerViewPosition);
                    }
                }
                break;
            case 2: // Notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, recyclerViewPosition);
                    } else {
                        requestWriteSettingsThenSet(2, recyclerViewPosition);
                    }
                }
                break;
            case 3: // Alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, recyclerViewPosition);
                    } else {
                        requestWriteSettingsThenSet(3, recyclerViewPosition);
                    }
                }
                break;
            case 4: // Share
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                        if (audioItem != null) {

                            // The same description as the menu share, falling back to the activity
                            // title when the item has neither title nor uri.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        Utils.getActivityTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                    if (audioItem != null) {
                        // Stores the item for dialog 3, whose `onPrepareDialog` starts the
                        // metadata fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                    // Live streams and items that are not downloadable are skipped, since only a
                    // finished download can be played from the cache.
                    if (audioItem != null && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                        //
                        //  Download the track and play it when the download completes
                        //
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.torlelor.Junglesounds.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.torlelor.Junglesounds.extra.TRACK_INDEX", recyclerViewPosition);
                        playIntent.putExtra("com.torlelor.Junglesounds.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio225691_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torlelor.Junglesounds.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio225691_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent,
                                        0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the auto-play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.torlelor.Junglesounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torlelor.Junglesounds.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                    if (audioItem != null && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                        // Queues a download without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.torlelor.Junglesounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case 13: { // Cancel download
                // Cancelling needs the bound cache service to read the item's status; only QUEUED
                // or DOWNLOADING items get a CANCEL request, which names the uri, the time and the
                // cache file in use.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if ((audioCacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent(
                                        "com.torlelor.Junglesounds.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.torlelor.Junglesounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;
            case 14: {
                playTrack(recyclerViewPosition);
            }
            break;
            case 15: {
                playTrack(recyclerViewPosition);
            }
            break;
            case 16: {
                // Pause applies only when the item is the current one of the list the service is
                // playing; other rows do nothing.
                boolean isSamePlaylist =
                        (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
                if (isSamePlaylist && playlist.isCurrentIndex(recyclerViewPosition)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17: {
                // Same guard as pause, sending the stop action instead.
                boolean isSamePlaylist =
                        (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
                if (isSamePlaylist && playlist.isCurrentIndex(recyclerViewPosition)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 18: {
                // For the current item of the playing list this seeks back to 0 and sets the
                // item's cache priority to 0; any other row gets only the priority change, and
                // only with a bound cache service. The list repaints only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(recyclerViewPosition)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(recyclerViewPosition), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(recyclerViewPosition), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerViewPosition);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.torlelor.Junglesounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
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
     * `pendingRequest` holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * `pendingPosition` the list position; -1 in both means nothing is pending. The group is also
     * used as the permission request code, so `onRequestPermissionsResult` can tell what to set.
     * Group 3 becomes TYPE_ALARM both here and there, and `getTypeLabel` accepts only the three
     * types.
     * When a permission request is made the method returns early and leaves both pending values
     * set for the result callback. The direct path clears them at the end.
     */
    private void checkPermissionAndSetRingtone(int type, int recyclerViewPosition) {
        pendingRequest = type;
        pendingPosition = recyclerViewPosition;
        // Without storage permission, either a rationale dialog asks first or the system request
        // starts directly; both return with the pending values still set for
        // `onRequestPermissionsResult`.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses `pendingRequest` as the request code, so the result
                                        // maps back to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio225691.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch(type) {
            case 1:
                setRingtone(recyclerViewPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(recyclerViewPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(recyclerViewPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`; the cancel listener
     * covers back and outside taps, which reach neither button.
     */
    private void showPermissionRationale(String message,
                                         final DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the menu groups that `checkPermissionAndSetRingtone` passes on; 3
     * maps to TYPE_ALARM.
     * An empty `grantResults` means the request was interrupted and is treated as a denial. The
     * pending values are cleared for every code, including codes handed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Remembers the request, then on confirmation opens the system write-settings screen for this
     * app's package with request code 50; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingRequest = type;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlelor.Junglesounds"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the fetch state, then posts the dialog work to `mainHandler` so it runs on that
     * handler's thread whichever thread calls this. The progress dialog 3 is removed and the info
     * dialog 2 shown with texts built from the item and, for live streams, the stream status.
     * Artist, album and year are always blanked here, and the scroll offset resets to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result or the shared StreamInfo.empty() instance, compared by
                    // reference, gives only the item title and no stream section.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online. The stream section has five lines:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than `lastBadHtml`.
     */
    private boolean isNewStatusText(String uri) {
        if ((uri != null) && (!uri.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Inflated view of dialog 2, kept so `onPrepareDialog` can fill it and `onSaveInstanceState`
     * can read its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Dialog 2 shows the track info; both OK and cancel clear `showingTrackInfo` so
                // the flag is not saved as showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // fetch and removes the dialog, but only while a task exists.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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
     * True while dialog 2 is meant to show; saved with the instance state and read in `onCreate`
     * to decide the load's maximum age.
     */
    boolean showingTrackInfo;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream, description) shows its heading,
        // divider and text only when its text is non-empty and hides all three otherwise; an empty
        // title shows the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrolling at once could clamp to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch a status page only when the uri differs from `lastBadHtml`;
                // the uri stored there gets the basic info at once without a new request.
                if (item.type.isLiveStream()) {
                    //
                    //  Live stream: fetch the stream status page
                    //
                    if (isNewStatusText(item.uri)) {
                        trackInfoItem = item;
                        MetadataListener<StreamInfo> listener = new MetadataListener<StreamInfo>() {
                            @Override
                            public void onCompleted(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onCancelled() {
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        };
                        PlaylistLoadTask task = new PlaylistLoadTask(listener, new StreamInfoListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener<StreamInfo> listener = new MetadataListener<StreamInfo>() {
                        @Override
                        public void onCompleted(StreamInfo result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onCancelled() {
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    };
                    // Asset tracks are read from the asset file under the playlist folder. If the
                    // asset cannot be opened the fetch state is cleared and basic info is shown,
                    // posted so it runs after this method returns.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener, new TrackInfoResultListener(this, item),
                                new NoTrackInfoTask(this, item), new TrackInfoErrorTask(this));
                        metadataTask = task;
                        try {
                            // A dialog restored before an expandable playlist has loaded has no
                            // playlist yet; its folder is the one both playlists' ids name.
                            String folder = (playlist != null) ? playlist.folder : FOLDER_NAME;
                            String path = item.getAssetPath(folder);
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks fetch their metadata from the track uri.
                        RemoteMetadataTask getMetadataTask = new RemoteMetadataTask(listener, new TrackInfoResultListener(this, item),
                                new NoTrackInfoTask(this, item), new TrackInfoErrorTask(this));
                        metadataTask = getMetadataTask;
                        getMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending, for example after a recreation with no fetch in progress, so
                // the progress dialog is removed; posting lets `onPrepareDialog` return first.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches `startActivityForResult` in `requestWriteSettingsThenSet`. The result code is
        // not used because `canWriteSettings` is checked again. The set resumes only if both
        // pending values survived.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingPosition != -1)) {
                    checkPermissionAndSetRingtone(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as capable; only PHONE_TYPE_NONE excludes ringtones.
     */
    private boolean isPhoneCallCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * `type` is a RingtoneManager type, not a menu group. It needs writable external storage
     * and refuses live streams. It also refuses ringtones on devices that cannot place calls.
     */
    private void setRingtone(int position, int type) {
        // Live streams are refused with a toast naming the sound type, and so is a ringtone on a
        // device that cannot call.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCallCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the ringtone
                        // type; its results come back as broadcasts to `SetRingtoneReceiver`.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlelor.Junglesounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torlelor.Junglesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * A read-only mount counts as not mounted here, while `CacheRefreshTask` accepts read-only
     * storage when checking for existing files.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty, adds the uri
     * for remote items, and wraps the result in the listening_to text. Example: title "T", album
     * "A", no artist, year "Y" gives "T (A, Y)". An empty title gives the uri alone, and an empty
     * uri as well gives "".
     */
    private String describeItem(AudioItem track) {
        String description = "";
        if (track != null) {
            description = track.title;
            if ((description != null) && (description.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean useAlbum = ((album != null) && (album.length() > 0));
                boolean useArtist = ((artist != null) && (artist.length() > 0));
                boolean useYear = ((year != null) && (year.length() > 0));
                if (useAlbum || useArtist || useYear) {
                    description += " (";
                    if (useAlbum) {
                        description += album;
                        if (useArtist) {
                            description += ", " + artist;
                            if (useYear) {
                                description += ", " + year;
                            }
                        } else if (useYear) {
                            description += ", " + year;
                        }
                    } else if (useArtist) {
                        description += artist;
                        if (useYear) {
                            description += ", " + year;
                        }
                    } else if (useYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                description = track.uri;
                if ((description != null) && (description.length() > 0)) {
                    description = track.uri;
                } else {
                    description = "";
                }
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the shown list to the service and plays its current index, or index 0
            // without a list.
            if (viewId == R.id.play) {
                //
                // Play clicked
                //
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.torlelor.Junglesounds.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.torlelor.Junglesounds.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                //
                // Pause clicked
                //
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                //
                // Stop clicked
                //
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                //
                // Previous clicked
                //
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                //
                // Next clicked
                //
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast saying which one is now
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastMessage);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }



    /**
     * Expands the refresh action view, which shows the refresh progress; before the menu exists it
     * only sets `startProgressWhenActionReady` for `onCreateOptionsMenu`.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears the deferred start, so a menu created later does not show progress for a
     * finished expand.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }


    /**
     * Initialize the player UI with the current values from the service.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, since `onStop` nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the list the service is playing gets live values; any other state disables the
            // bar and shows the no_track title.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                // While the service is active the bar maximum is the duration. A position or
                // duration of -1 shows as "0:00", and the title is replaced only when there is no
                // title yet or it shows no_track.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeUtils.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater; `progressUpdater` keeps rescheduling
                    // itself only while the service plays.
                    if (audioService.isPlaying()) {
                        //
                        // Update the progress about once a second
                        //
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by touch seek, and only when the service plays this list; the
                // time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            //
                            // When the user drags the slider, seek and
                            // update the displayed time here.
                            //
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeUtils.formatTime(progress));
                            }
                        }
                    }
                });

                // `updatePlayPauseButtons` again checks that the service plays this list before it
                // shows the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                hideBlinkingTitle();

                // Repaints the rows so none of them still shows a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME with a maximum age in milliseconds;
     * DAY_IN_MILLIS is 86,400,000, and `onCreate` passes 0 while a track info dialog is showing or
     * being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.LOAD", null, this,
                Audio225691_PlaylistManager.class);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name; the list itself is handed over first through the
     * manager's static current-playlist slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.SAVE", null, this,
                Audio225691_PlaylistManager.class);
        intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio225691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this screen's list, so while another playlist plays, this screen
        // shows the play button.
        isPlaying = isPlaying && (isPlayingThisPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // Off shows the plain shuffle icon tinted dim; SHUFFLE keeps the current icon and
            // tints it with `normalColor`.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable d = null;
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and any other mode show the plain repeat icon tinted dim; ONE_TRACK shows the
            // repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted with `normalColor`.
            switch (repeatMode) {
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick indicator taps update the shown toast
     * instead of queueing several.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Each tick flips the current time between visible and invisible; `startBlinking` posts the
     * first tick and `hideBlinkingTitle` stops it and leaves the time visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            //
            // Toggle the visibility of the current time
            //
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible == false);
            }

        }

    });

    /**
     * Refreshes the bar and time text from the service's position, shown as "0:00" when the
     * position is -1; it stops rescheduling when the service is no longer playing, and
     * `refreshPlayerUi` starts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reschedule only while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The time and title setters look their views up only once and ignore a missing view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String title) {
        // Stored before the view check so the text is still saved with the instance state when no
        // title view exists.
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void hideBlinkingTitle() {
        // Does nothing before the current time view has been looked up, since there is then no
        // blinking view to restore.
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            // `running` keeps repeated Paused broadcasts from posting more than one first tick.
            if (!blinkHandler.running) {
                blinkHandler.handler.postDelayed(blinkHandler.task, blinkHandler.intervalMillis);
                blinkHandler.running = true;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name; called from `CacheRefreshTask` on its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemFile(fileName)).exists();
    }

    /**
     * On connect it stores the service and refreshes the UI, blinking if the service is paused on
     * this list. If the service holds the same playlist, the shown list is replaced by the
     * service's instance so both share one object; if the service has no list, it gets this one. A
     * service playing another playlist is left alone. Pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.service.get();
            audioServiceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        //
                        //  Use the service playlist
                        //
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //
                    //  The service has no playlist, give it ours.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and makes the shared cache file the active one. A
     * current file is first saved to the cache map and to disk before switching. This activity's
     * own cache file is then merged in, unless it is marked not found or already active, and a
     * single refresh task is started.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            //
            //  Make sure the shared cache file is the active one
            //
            String newCacheFileName = AudioCacheService.SHARED_CACHE_FILE;
            if ((newCacheFileName != null) && (newCacheFileName.length() > 0)) {
                if (audioCacheService.cache != null) {
                    if (!newCacheFileName.equals(audioCacheService.currentFile)) {
                        if ((audioCacheService.currentFile == null) ||
                                (audioCacheService.currentFile.length() <= 0)) {
                            audioCacheService.switchCache(newCacheFileName, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(newCacheFileName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(newCacheFileName, false);
                }
            }

            //
            //  Merge this activity's own cache file into it
            //
            String loaderCacheFileName = CACHE_FILE_NAME;
            if ((loaderCacheFileName != null) && (loaderCacheFileName.length() > 0)) {
                if (!AudioCacheService.isMarkedNotFound(audioCacheService, loaderCacheFileName)) {
                    if (!loaderCacheFileName.equals(audioCacheService.currentFile)) {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.torlelor.Junglesounds.extra.FILENAME",
                                loaderCacheFileName);
                        intent.putExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }

            // bring the cache entries of the playlist in line with the disk and the player
            if (cacheRefreshTask == null) {
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.activity = Audio225691.this;
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            serviceConnectionHolder = null;
        }
    };

    /**
     * Walks the shown playlist on a background thread and brings the cache entries in line with
     * the files on disk and with the player. It returns whether any entry changed, and
     * `onPostExecute` then repaints the list. Without a bound audio service only the file checks
     * run.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio225691 activity;

        @Override
        protected final Boolean doInBackground(Object[] data) {
            boolean isCacheModified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts here, since existing downloaded files only need
                // to be read.
                boolean isExternalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isNetworkAvailable = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current, so
                    // the `isActive && isSameItem` checks below fail for every row.
                    AudioItem currentItem = (isActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheName = audioItem.uri;
                            // Uris are compared after `AudioItem.normalizeUri` and ignoring case,
                            // so "A.mp3" and "a.MP3" name the same item.
                            boolean isSameItem = (currentItem != null) && (audioItem.uri != null)
                                    && (currentItem.uri != null)
                                    && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.isItemPresent(cacheName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheName);
                                // An entry kept for offline use loses the keep flag when its file
                                // is gone or storage is unavailable.
                                if (cacheItem.keep) {
                                    boolean isDownloaded = isExternalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemKeep(cacheName, false);
                                        isCacheModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = isExternalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemKeep(cacheName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheName,
                                                CacheItem.Status.NONE);
                                    }
                                    isCacheModified = true;
                                }


                                CacheItem.Status status = cacheItem.status;
                                // With a network, a QUEUED item is requested again, unless it is a
                                // live stream or cannot be downloaded.
                                if (isNetworkAvailable && status == CacheItem.Status.QUEUED) {
                                    //
                                    //  Queued download: request it again
                                    //
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        (!(isActive && isSameItem))) {
                                    //
                                    //  Marked as playing but it is not the current track
                                    //
                                    activity.audioCacheService.setItemStatus(cacheName, CacheItem.Status.STOPPED);
                                    isCacheModified = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; other player states leave its status unchanged.
                            if (isActive && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheName, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheName, CacheItem.Status.PLAYING);
                                    }
                                    isCacheModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheName, CacheItem.Status.PAUSED);
                                    isCacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheName = audioItem.uri;
                            if (activity.audioCacheService.isItemPresent(cacheName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheName);
                                if (cacheItem.keep) {
                                    boolean isDownloaded = isExternalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemKeep(cacheName, false);
                                        isCacheModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = isExternalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemKeep(cacheName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheName,
                                                CacheItem.Status.NONE);
                                    }
                                    isCacheModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return isCacheModified;
        }

        @Override
        protected final void onPostExecute(Boolean isCacheModified) {
            // A task cancelled in `onStop` skips the repaint.
            if (!isCancelled()) {
                if (isCacheModified && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Non-null from the bind in `onStart` until `onStop` or a disconnect; `onStart` binds the
     * cache service only while it is null.
     */
    private ServiceConnectionHolder serviceConnectionHolder;
    private boolean cacheServiceBound;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
