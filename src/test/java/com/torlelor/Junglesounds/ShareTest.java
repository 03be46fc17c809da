/*
 * Tests the share text from the options menu's Share and from a row's Share, using the real
 * activity and AudioService. The text follows a fixed priority: the playing track, then the
 * current track, and then the app itself. Each share is read back from the next started activity.
 * Tests change items in the adapter in place to add an artist or a year, then check how each form
 * of the text uses them.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The options menu's and the row menu's Share through the real activity and AudioService.
 * Rows: 0 Jungle Drums asset, 3 Birdsong remote.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The remote row's address. It is registered with ShadowMediaPlayer only so the player can
     * prepare it; no server answers it here.
     */
    private static final String BIRDSONG = "http://localhost:8765/birdsong.ogg";
    private AppHost host;
    private Audio225691 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.start(Audio225691.class, new Intent()).get();
    }

    @Test
    public void shareNamesThePlayingTrackElseTheCurrentTrackElseTheActivity() {
        // With nothing played yet, Share falls back to the app's name, and going to the current
        // track shows a toast.
        assertEquals("Listening to Junglesounds", share(R.id.share));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // The media info gives the stream a 60000 ms duration, so the player shadow can prepare it
        // and start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BIRDSONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        item(3).artist = "Dawn Chorus";
        activity.onItemClicked(3);
        host.settle();
        // The playing track's now-playing text leaves out the artist
        assertEquals("Listening to Birdsong " + BIRDSONG, share(R.id.share));

        // After Stop, the track is current but no longer playing, so the share text now includes
        // the artist in parentheses.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals("Listening to Birdsong (Dawn Chorus) " + BIRDSONG, share(R.id.share));
    }

    @Test
    public void rowShareDescribesThatRow() {
        item(0).artist = "Jungle Ensemble";
        item(0).year = "2019";
        RoboMenuItem row = new RoboMenuItem(0);
        // Group 4 is the row menu's Share; both artist and year appear inside the parentheses,
        // joined by a comma.
        row.setGroupId(4);
        activity.onContextItemSelected(row);
        assertEquals("Listening to Jungle Drums (Jungle Ensemble, 2019)", sharedText());
    }

    private String share(int menuItemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuItemId));
        return sharedText();
    }

    private String sharedText() {
        // Each call takes the next started activity from the shadow, so two shares in a row read
        // two separate intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AudioItem item(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }
}
