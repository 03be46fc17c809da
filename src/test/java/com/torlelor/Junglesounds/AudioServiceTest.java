/*
 * Plays the app's asset tracks through the real Audio225691 activity and AudioService, with each
 * test building a fresh AppHost and registering the asset media before the activity starts.
 * Helpers tap rows, click views and menu items, or move the main looper's clock forward, and each
 * then calls `settle` so the service and the screen catch up before the assertions. The tests
 * cover the screen following playback, pause, resume, stop, prev and next, seeking, repeat and
 * shuffle modes with their kept preferences, autoplay from the launching intent, scrolling to the
 * playing row, an unplayable track, and a play request for another playlist.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback through the real activity and AudioService; each asset track lasts 10 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private Audio225691 activity;
    private AudioService service;

    private void start(Intent intent) throws Exception {
        // The host is built first because it resets static state, and the media is registered
        // before the activity starts so a track it autoplays can prepare.
        host = new AppHost();
        host.addTrackMedia(10000);
        activity = host.start(Audio225691.class, intent).get();
        service = host.service(AudioService.class);
    }

    private void tap(int row) {
        activity.onItemClicked(row);
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void idle(long millis) {
        // idleFor advances Robolectric's clock by millis and runs the delayed tasks that fall due,
        // which also moves the shadow MediaPlayer's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() throws Exception {
        start(new Intent());
        tap(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Rain Forest", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The seek bar and current time follow the position about once a second.
        idle(3500);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the playing row, 1, shows its indicator; row 0 keeps its place but hides it.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void pauseBlinksPlayResumesAndTheMenuStops() throws Exception {
        start(new Intent());
        tap(0);
        idle(2000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        int position = service.getCurrentPosition();
        // At 600 ms into the pause, the current time is hidden at that moment of its blink, and
        // the position has not moved.
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        assertEquals(position, service.getCurrentPosition());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= position);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop resets the shown time to 0:00 and brings the play button back.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void prevAndNextMoveThePlayerOrTheList() throws Exception {
        start(new Intent());
        // The service's playlist at start is kept so the list's own index can be checked after the
        // service switches to another playlist.
        Playlist mine = service.getPlaylist();
        tap(0);
        click(R.id.next);
        assertEquals("Rain Forest", service.getNowPlayingText());
        assertEquals("Rain Forest", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Jungle Drums", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        // The service playing another playlist leaves prev and next to the list.
        menu(R.id.stop);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "other/playlist_0";
        // Once the service holds a different playlist id, next and prev move only this list's
        // index: next goes from 0 to 1, then prev twice goes from 1 to 0 and wraps to 4, the last
        // of the five rows. The service stays stopped throughout.
        service.setPlaylist(builder.build());
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(4, mine.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start(new Intent());
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user-made progress change of 6000 must seek the player and update the time at once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.settle();
        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesAreShownKeptAndApplied() throws Exception {
        start(new Intent());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity
                .findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(0);
        // With repeat one, 10500 ms into a 10000 ms track the same track has restarted and is 500
        // ms in.
        idle(10500);
        assertEquals("Jungle Drums", service.getNowPlayingText());
        assertEquals(500, service.getCurrentPosition());

        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // With repeat off, the next 10000 ms end the track, and the following row plays.
        idle(10000);
        assertEquals("Rain Forest", service.getNowPlayingText());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist playlist = service.getPlaylist();
        // In shuffle, the track after the current one (index 1) is the entry that follows it in
        // shuffleOrder.
        int next = playlist.shuffleOrder.get(playlist.shuffleOrder.indexOf(1) + 1);
        idle(10000);
        assertEquals(next, playlist.getCurrentIndex());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    private static SharedPreferences prefs() {
        // The activity keeps its modes in this preferences file, and the tests read REPEAT_MODE
        // and PLAYLIST_MODE from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.torlelor.Junglesounds.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Test
    public void shuffleKeptInPreferencesShufflesTheExpandedPlaylistBeforeItMoves() throws Exception {
        prefs().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        start(new Intent());
        tap(0);
        click(R.id.next);
        Playlist playlist = service.getPlaylist();
        // The shuffle order is built with the tapped track 0 first, and next moves to its second
        // entry.
        assertEquals(0, (int) playlist.shuffleOrder.get(0));
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
    }

    @Test
    public void autoPlayTrackFromTheLaunchingIntentPlays() throws Exception {
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Parrot Calls", text(R.id.track_title));
    }

    @Test
    public void anAutoPlayTrackOutOfRangeLeavesPlayPlayingTheFirstTrack() throws Exception {
        // Index 9 is past the five rows, so nothing plays, and play then starts from the first
        // track.
        start(new Intent().putExtra("AutoPlayTrack", 9));
        assertEquals(AudioService.State.Stopped, service.getState());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Jungle Drums", service.getNowPlayingText());
    }

    @Test
    @Config(qualifiers = "h260dp") // room for one row and a half
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        start(new Intent());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getLayoutManager();
        tap(2);
        // After row 2 is tapped, only rows 0 and 1 are visible; going to the current track scrolls
        // until row 2 is completely visible.
        assertEquals(1, layout.findLastVisibleItemPosition());
        menu(R.id.goto_current_track);
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        start(new Intent());
        // No media was registered for Birdsong's URI, so the shadow player fails, the service
        // stays stopped, and the title shows the error.
        tap(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Birdsong", text(R.id.track_title));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        start(new Intent());
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "other/playlist_0";
        service.setPlaylist(builder.build());
        // The intent names a playlist other than the service's own and carries a PendingIntent
        // that loads it. The service must fire the load, switch to that playlist, then play track
        // 1.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.torlelor.Junglesounds.extra.TRACK_INDEX", 1)
                .putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_ID", "Audio225691/playlist_0")
                .putExtra("com.torlelor.Junglesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio225691_PlaylistManager.createLoadIntent(host.app, "Audio225691_playlist.json"), 0));
        host.app.startService(play);
        host.settle();
        assertEquals("Audio225691/playlist_0", service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Rain Forest", service.getNowPlayingText());
    }
}
