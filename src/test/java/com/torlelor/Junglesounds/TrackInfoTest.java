/*
 * Tests the row menu's track info dialog for asset, remote and live tracks, which waits for a
 * background fetch to finish. The fetch results come back on the main looper, so await alternates
 * idling that looper with short sleeps until a condition holds. tagAsset and serve give the
 * metadata retriever and the live status page known answers. The answer latch lets a test hold a
 * fetch or a page request until it has recreated the activity or cancelled the dialog. Dialogs are
 * found by their managed ids or as the latest shown dialog, and infoShowing tells the info dialog
 * apart by its title view.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The row menu's "Track info" for asset, remote and live tracks of the app's own playlist
 * (0 Jungle Drums asset, 3 Birdsong remote, 4 Jungle Radio live), through the real activity.
 * Robolectric's activity shadow keeps managed dialogs itself: removeDialog drops a dialog without
 * dismissing it and a reused dialog is not prepared again, so such steps are read from the
 * activity's dialogs and fields.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private ActivityController<Audio225691> controller;
    private HttpServer server;
    /**
     * Counts every request the status page handler receives, across all servers in a test,
     * including ones still waiting on the latch.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * It starts closed. tearDown opens it so that any handler or retriever thread still waiting
     * can finish.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void setUp() {
        host = new AppHost();
        controller = host.start(Audio225691.class, new Intent());
    }

    @After
    public void tearDown() {
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        tagAsset("Audio225691/jungle_drums.ogg");
        Dialog info = showInfo(0);
        assertEquals("Jungle Drums", text(info, R.id.title_text));
        assertEquals("Jungle Ensemble", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Drums beating deep in the jungle.", text(info, R.id.description_text));
        for (int id : new int[]{R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void infoDialogAndScrollSurviveRecreation() throws Exception {
        // Two hundred lines of text make the description tall enough to scroll 300 pixels.
        item(0).description = String.join("\n", Collections.nCopies(200, "Drums."));
        tagAsset("Audio225691/jungle_drums.ogg");
        showInfo(0).findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        // The platform makes and prepares the saved managed dialog again; Robolectric's activity
        // shadow keeps no managed dialogs, so that step is done here.
        controller.get().showDialog(2);
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertEquals("Jungle Ensemble", text(info, R.id.artist_text));
        // The scroll position is restored after a layout, so it is polled rather than read right
        // away.
        await(() -> info.findViewById(R.id.scrollview).getScrollY() == 300);
    }

    @Test
    public void fetchUnderWayIsRestartedBeforeThePlaylistHasLoaded() throws Exception {
        // The asset's retriever waits, so the fetch is still under way when the state is saved.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // cancelled with the old activity
            }
            return "asset";
        });
        select(0);
        controller.recreate();
        answer.countDown();
        // The new activity shows dialog 3 again, which runs the fetch again; the test passes when
        // the info dialog with the asset's title appears.
        controller.get().showDialog(3);
        assertEquals("Jungle Drums", text(await(() -> infoShowing()), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The status page fields map by position, as the expected text shows: 3 is listeners, 1
        // means the stream is online, 7 is peak, 100 is maximum, 2 is unique listeners, 128 is the
        // bitrate, and the rest is the song. "Band, The - Song" keeps its own comma.
        serve("<html><body>3,1,7,100,2,128,Band, The - Song</body></html>", null, 0);
        Dialog info = showInfo(4);
        assertEquals("Jungle Radio\n\nBand, The - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsNotFetchedAgainButUnreachableServerIs() throws Exception {
        serve("<html><body>no status here</body></html>", null, 0);
        int port = server.getAddress().getPort();
        // The server is stopped after noting its port, so the first fetch cannot reach the page.
        // The dialog then shows only the title, and the address is not marked as bad.
        server.stop(0);
        Dialog info = showInfo(4);
        assertEquals("Jungle Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(controller.get().lastBadHtml);

        // A page without status is served on the same port. The second fetch records the live uri
        // as lastBadHtml, and the third makes no request, which leaves the count at 1.
        serve("<html><body>no status here</body></html>", null, port);
        showInfo(4);
        assertEquals(item(4).uri, controller.get().lastBadHtml);
        showInfo(4);
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void remoteFileWithoutTagsShowsItsTextAndFailedFetchTellsUser() throws Exception {
        Dialog info = showInfo(3);
        assertEquals("Birds singing at dawn.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        // An exception for the remote row's source makes the fetch fail, so the user sees a toast
        // and dialog 3 is not kept.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(3).uri),
                new IllegalArgumentException());
        select(3);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void cancellingProgressDialogCancelsTheFetch() throws Exception {
        serve("<html><body>1,1,1,10,1,64,Song</body></html>", answer, 0);
        select(4);
        // Once the request is waiting on the latch, the latest dialog is cancelled, which clears
        // metadataTask and dialog 3.
        await(() -> pageRequests.get() == 1).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().metadataTask);
        assertNull(shadowOf(controller.get()).getDialogById(3));
        answer.countDown();
        // After the latch opens, the sleep gives the late response time to arrive; it must not
        // open the info dialog (id 2).
        Thread.sleep(300);
        host.settle();
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }

    private AudioItem item(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private void select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the row menu's "Track info", and the item id is the row.
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    private Dialog showInfo(int position) throws Exception {
        // An info dialog that is already showing is cancelled first; otherwise await would return
        // right away with the old dialog.
        if (infoShowing()) {
            ShadowDialog.getLatestDialog().cancel();
        }
        select(position);
        return await(() -> infoShowing());
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring the title view tells the info dialog apart from other dialogs, such as the one
        // shown while the fetch is under way.
        return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
    }

    private static Dialog await(BooleanSupplier done) throws InterruptedException {
        // The loop fails with "timed out" after 10 s. Each pass idles the main looper to run
        // posted results, then sleeps 10 ms to let the background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog after one more idle. That dialog is not always the one the
        // condition checked, as in the tests that wait on a counter or a toast.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Gives the asset file's retriever data source (keyed by the file's first bytes) some tags:
     * artist and date, no album.
     */
    private void tagAsset(String path) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The retriever's key for a file descriptor is the first 64 bytes read at its offset,
            // written as Arrays.toString.
            ByteBuffer head = ByteBuffer.allocate(64);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return Arrays.toString(head.array());
        });
        byte[] head = new byte[64];
        try (InputStream in = controller.get().getAssets().open(path)) {
            // The same 64 bytes are read from the asset so the key matches; readFully throws if
            // the asset is shorter than 64 bytes.
            new java.io.DataInputStream(in).readFully(head);
        }
        String key = Arrays.toString(head);
        // Only artist and date are registered, so the album section has nothing to show and is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jungle Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
    }

    /**
     * Serves the status page on a loopback port and points the live track at that server.
     */
    private void serve(String page, CountDownLatch answer, int port) throws Exception {
        // Port 0 picks a free port; a given port reuses an earlier server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            try {
                // With a latch, the handler counts the request and then waits, so a test can act
                // while the fetch is waiting for the page.
                if (answer != null) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The live row's uri is pointed at this server, and the page is served at /7.html on the
        // same host and port.
        item(4).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }
}
