/*
 * Tests the playlist manager service by starting the real activity, sending commands to the
 * service, and recording the broadcasts it sends. setUp registers a local receiver for the five
 * broadcast actions before each test, and actions() turns the recorded intents into short strings
 * such as "PLAYLIST_NOT_LOADED:NOT_FOUND", so each test compares one list in order. The manager's
 * current playlist is static, so tests set it to null or clear broadcasts between phases to test
 * one step at a time. The saved file Audio225691_playlist.json in app storage carries state from
 * one activity start to the next.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are formed as PREFIX + "action." or "broadcast." + name, while
     * the status and filename extras use a key without the Audio225691 part.
     */
    private static final String PREFIX = "com.torlelor.Junglesounds.Audio225691.PlaylistManager.";
    private static final String FILE = "Audio225691_playlist.json";

    private AppHost host;
    /**
     * The receiver appends intents in delivery order, so assertions on actions() also check the
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        for (String action : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent that carries no categories still matches a filter that has categories, so this
        // does not filter out the manager's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The action name is cut after "broadcast." and ":" plus the status is added when one
            // is present. For example, PLAYLIST_NOT_LOADED with status STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE", and PLAYLIST_SAVED with no status stays
            // "PLAYLIST_SAVED".
            String name = intent.getAction().substring((PREFIX + "broadcast.").length());
            String status = intent.getStringExtra("com.torlelor.Junglesounds.PlaylistManager.extra.STATUS");
            names.add((status != null) ? name + ":" + status : name);
        }
        return names;
    }

    private Audio225691 startActivity() {
        return host.start(Audio225691.class, null).get();
    }

    private void send(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio225691_PlaylistManager.class);
        // A null filename leaves the extra out entirely, which is how errorsEndInTheirStatus sends
        // a LOAD with no file.
        if (filename != null) {
            intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);
        }
        host.app.startService(intent);
        // settle runs before returning, so callers can read actions() right after send.
        host.settle();
    }

    @Test
    public void firstStartFindsNoFileExpandsAndSaves() {
        Audio225691 activity = startActivity();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, Audio225691_PlaylistManager.getStatus(activity));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The expanded playlist has five rows, and the other tests depend on that count.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Audio225691", Audio225691_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void freshFileLoadsWithTheUsersModes() {
        ActivityController<Audio225691> first = host.start(Audio225691.class, null);
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // Destroying the first activity writes the file; settle lets that save finish before the
        // in-memory playlist is cleared.
        first.pause().stop().destroy();
        host.settle();
        // Without this, the second start could reuse the static playlist and never read the file,
        // and the test would not show that the modes were saved.
        Audio225691_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        Audio225691 activity = startActivity();
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), actions());
        Playlist loaded = Audio225691_PlaylistManager.getCurrentPlaylist();
        // One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK, and both
        // values survive the save and the load.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(5, loaded.size());
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        host.start(Audio225691.class, null).pause().stop().destroy();
        host.settle();
        File file = host.app.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Only the first "timestamp" number is replaced, set to 1, which makes the saved file old
        // enough that loading reports STALE and expands the playlist again.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        broadcasts.clear();
        startActivity();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());

        // Text that is not JSON makes the LOAD report NOT_LOADED with status LOADING, and the
        // manager then expands and saves, the same as for a missing file.
        Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
        broadcasts.clear();
        send("LOAD", FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
    }

    @Test
    public void aPlayWaitingForAnUnsavedPlaylistPlaysFromTheExpandedOne() throws Exception {
        host.addTrackMedia(10000);
        // The PLAY reaches AudioService before any playlist exists and carries a pending LOAD for
        // the file; once the activity has expanded and saved the playlist, track 1 ("Rain Forest")
        // is playing.
        host.app.startService(new Intent("com.torlelor.Junglesounds.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.torlelor.Junglesounds.extra.TRACK_INDEX", 1)
                .putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_ID", "Audio225691/playlist_0")
                .putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                        Audio225691_PlaylistManager.createLoadIntent(host.app, FILE), 0)));
        startActivity();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Rain Forest", service.getCurrentItem().title);
    }

    @Test
    public void errorsEndInTheirStatus() {
        Audio225691_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, both EXPAND and SAVE fail. Each failure yields a single ERROR
        // whose status names the step that failed.
        send("EXPAND", FILE);
        send("SAVE", FILE);
        Audio225691_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // An empty filename makes SAVE fail even when a playlist exists.
        send("SAVE", "");
        send("LOAD", null);
        assertEquals(List.of("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING",
                "ERROR:ERROR_LOADING"), actions());
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        startActivity();
        broadcasts.clear();
        Audio225691_PlaylistManager manager = host.service(Audio225691_PlaylistManager.class);
        // IntentService keeps its worker looper in the private field mServiceLooper; pausing it
        // keeps the LOAD queued so the CANCEL arrives while the load is still pending.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        ShadowLooper.pauseLooper(worker);
        // onStartCommand is called directly, so the intents need no delivery through the app, and
        // the CANCEL intent needs no component.
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD", null, host.app, Audio225691_PlaylistManager.class)
                .putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", FILE), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // Running the worker first lets the queued LOAD see the cancel; then idling the main
        // looper delivers the resulting broadcast, and only CANCELLED_LOADING is expected.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), actions());
    }

    @Test
    public void refreshShowsProgressUntilExpanded() {
        Audio225691 activity = startActivity();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        broadcasts.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        // The refresh item's action view stays expanded from the tap until the manager's
        // broadcasts have been handled.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void restartReloadsWhatStopSaved() {
        ActivityController<Audio225691> controller = host.start(Audio225691.class, null);
        controller.pause().stop();
        host.settle();
        // Stopping the activity saves the playlist, and the status is SAVED before the restart
        // loads it again.
        assertEquals(PlaylistStatus.SAVED, Audio225691_PlaylistManager.getStatus(controller.get()));
        broadcasts.clear();
        controller.restart().start().resume();
        host.settle();
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), actions());
    }

    @Test
    public void expandedPlaylistKeepsThePlayingTrackCurrent() throws Exception {
        host.addTrackMedia(10000);
        Audio225691 activity = startActivity();
        activity.onItemClicked(1);
        host.settle();
        AudioService service = host.service(AudioService.class);
        Playlist before = service.getPlaylist();

        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.settle();
        Playlist after = service.getPlaylist();
        // Refresh gives the service a new playlist object, the same one as the manager's current
        // playlist, and the playing index 1 and the Playing state carry over to it.
        assertTrue(after != before);
        assertTrue(after == Audio225691_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, after.getCurrentIndex());
        assertEquals(AudioService.State.Playing, after.playerState);
        assertEquals("Rain Forest", service.getCurrentItem().title);
    }
}
