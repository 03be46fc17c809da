/*
 * Plays one playlist item at a time. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT into
 * calls on play and stop. play builds a fresh MediaPlayer per track, fed from the asset, a kept
 * download or the network, and prepares it asynchronously. onPrepared starts or holds the track,
 * onCompletion asks the playlist for the next index, and any error stops the service. setState
 * mirrors every change into the playlist and broadcasts it. A PLAY for an unloaded playlist waits
 * until the manager's static callback reaches the running instance.
 */
package com.torlelor.Junglesounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of a playlist with a MediaPlayer and reports
 * its state to the activity through local broadcasts. It runs on the main thread, like the
 * playlist it shares with the activity.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Actions, extras and broadcast names all start with this package prefix.
     */
    private static final String PREFIX = "com.torlelor.Junglesounds.";

    /**
     * The running service, so the playlist manager's static callbacks can reach it; null when none.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    public int startPosition;
    /**
     * Set by a client before playback; onPrepared then leaves the track ready but not started, and
     * clears the flag.
     */
    private boolean startPaused;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True while the current remote item plays from its kept download rather than the network.
     */
    private boolean playingCachedFile;
    /**
     * Changed only in setState, which also broadcasts it.
     */
    private State state = State.Stopped;
    private LocalBroadcastManager broadcaster;
    /**
     * onBind hands out this binder, built on the service itself.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * A PLAY for another playlist waits here until the playlist manager has loaded that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 asks play for the first track in play order.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced this one, and it must stay reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when absent, which plays the first track in play order.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // A PLAY for a playlist other than ours first has the manager load it; the track
            // plays once `onPlaylistLoaded` hands the playlist over.
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without both extras, or when the playlist is already ours, the index plays on the
            // current playlist.
            if ((playlistId != null) && (loadIntent != null)
                    && ((playlist == null) || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot be sent, so no callback will come and the request is
                    // dropped.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE while preparing or stopped does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // Whatever index previous() gives goes to play, where -1 starts over at the first
                // track.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL, unlike the AUTOMATIC of onCompletion, tells the playlist the change was
                // asked for.
                play(playlist.next(Playlist.ChangeSource.MANUAL));
            }
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's worker thread once it has loaded a playlist; a PLAY waiting
     * for that playlist is played on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where the service's fields are otherwise touched, so the
        // worker thread never changes them directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited playlist is taken; a load finishing after another PLAY, or
                // after the service is gone, is ignored.
                if ((service != null) && (playlist != null) && (service.pendingPlaylistId != null)
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called on the manager's worker thread with the expanded playlist when no saved playlist was
     * loaded; a PLAY waiting for it is played on the main thread.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Starts the item at `index`; -1 starts the first track in play order. A paused track asked
     * for again resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Clearing the position first makes next give the first index in play order.
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.ChangeSource.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        // With no item, nothing changes, not even the state.
        if (item == null) {
            return;
        }
        // Resuming keeps the paused position instead of preparing the track again; areSame lets an
        // equal but distinct item object count as the same track.
        if ((state == State.Paused) && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before a new one is built, so two players never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners hear Preparing, the new title and the track change before the data source is
        // even set.
        setState(State.Preparing);
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        broadcast(newBroadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                // The AssetFileDescriptor overload exists only from Android N. Earlier versions
                // get the descriptor with its offset and length, since an asset is a region inside
                // the app package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // Closing once setDataSource has returned leaves the player able to read.
                afd.close();
            } else {
                // A kept download replaces the network address; playingCachedFile then tells
                // isStreaming the track is local.
                String file = getCachedFile(item);
                playingCachedFile = (file != null);
                player.setDataSource(playingCachedFile ? file : item.uri);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // Ends the started state; a bound client still keeps the service alive until it unbinds.
        stopSelf();
    }

    /**
     * Stops, then reports the track that could not be played; the error comes last so the stop
     * does not blank its message.
     */
    private void fail(AudioItem item) {
        stop();
        broadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applied to one preparation only, since it is reset right after.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // Paused here means prepared but not started, so a later PLAY of the same item starts it
        // through the resume path in play.
        if (startPaused) {
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
        startPaused = false;
    }

    /**
     * Moves on by the playlist's advance, repeat and shuffle modes, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and advance rules; -1 means playback has
        // reached its end.
        int index = (playlist != null) ? playlist.next(Playlist.ChangeSource.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the shared playlist, so the playlist holds the last state set while
            // attached.
            playlist.playerState = newState;
        }
        broadcast(newBroadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private Intent newBroadcast(String name) {
        // "STATE_CHANGED" becomes "com.torlelor.Junglesounds.broadcast.STATE_CHANGED"; with
        // CATEGORY_DEFAULT added, a receiver's filter must list that category.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a REMOTE or LIVE item plays from the network, not from the cache.
     */
    public boolean isStreaming() {
        // LIVE items count as remote here, and they never play from the cache.
        return isPlaying() && (currentItem != null) && currentItem.isRemote() && !playingCachedFile;
    }

    /**
     * The file that the shared cache keeps for a downloaded remote item, when it is there; null
     * otherwise and for live streams.
     */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
        // Live streams and items that are not kept always stream; a uri absent from the cache
        // gives getItem's empty item rather than null.
        if ((cache == null) || item.type.isLiveStream() || !cache.getItem(item.uri).keep) {
            return null;
        }
        File file = new File(cache.getItemFile(item.uri));
        // An entry whose file has gone is streamed instead.
        return file.exists() ? file.getPath() : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /**
     * Milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        // Only prepared states have a player holding a track, so Preparing and Stopped give -1
        // without touching it.
        return ((state == State.Playing) || (state == State.Paused)) ? player.getDuration() : -1;
    }

    /**
     * Milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return ((state == State.Playing) || (state == State.Paused)) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored before preparation; the broadcast reports the requested position.
        if ((state == State.Playing) || (state == State.Paused)) {
            player.seekTo(position);
            broadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves current playback alone; the next call to play uses the new playlist.
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
